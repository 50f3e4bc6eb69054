/*
 * Lets the user edit a PointMarker's line color, fill color, stroke width and point shape, with
 * labels and fill controls adjusted for a line, polygon or GeoJSON layer. The caller sets symbol,
 * the polygon and geoJsonLayer flags and the listener before the dialog is created, since
 * onCreateDialog reads all of them. Each control writes straight into symbol as it changes, and OK
 * hands that same object to SymbolListener.onSymbolSelected. Cancel only dismisses, so edits
 * already made stay on the object.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.attributes.PointMarker
import app.attributes.PointSymbol
import app.codec.ColorPickerDialog
import app.util.ColorUtils
import np.com.softwel.nwash_cu.R

class SymbolDialog : DialogFragment() {
    /**
     * Selects polygon labels and fill controls. It has no effect on the layout or title when
     * geoJsonLayer is true, which takes precedence.
     */
    var polygon: Boolean = false
    var geoJsonLayer: Boolean = false
    /**
     * Holds the dialog built in onCreateDialog and is uninitialized until then.
     */
    lateinit var dlg: AlertDialog
    /**
     * Must be set before OK is pressed, because onDialogButton dereferences it with !!.
     */
    private var listener: SymbolListener? = null
    private var lineColorLabel: TextView? = null
    private var lineColorButton: ImageButton? = null
    private var lineWidthLabel: TextView? = null
    private var lineWidthText: TextView? = null
    private var widthSeekBar: SeekBar? = null
    /**
     * Must be assigned before onCreateDialog, which reads it to seed every control; reading it
     * while uninitialized throws.
     */
    lateinit var symbol: PointMarker
    private var fillColorButton: ImageButton? = null
    private var outlineButton: ImageButton? = null
    private var polygonColorLabel: TextView? = null
    private var symbolSpinner: Spinner? = null
    /**
     * Lists the label of each PointSymbol value in enum order; these labels map spinner positions
     * back to shapes.
     */
    var symbolAdapter: ArrayAdapter<String>? = null

    private val buttonListener =
            DialogInterface.OnClickListener{ dialogInterface, i -> onDialogButton(dialogInterface, i) }

    interface SymbolListener {
        fun onSymbolSelected(symbol: PointMarker)
    }

    fun setListener(l: SymbolListener) {
        listener = l
    }

    /**
     * Opens the color picker seeded with the current line color; the picked color is stored and
     * shown on the button.
     */
    private fun onLineColorClicked(view: View) {
        ColorPickerDialog(context, symbol.color, true) {color:Int -> onLineColorPicked(color)}.show()
    }

    private fun onLineColorPicked(color: Int) {
        symbol.color = color
        lineColorButton!!.setBackgroundColor(symbol.color)
    }

    private fun onFillColorClicked(view: View): Unit {
        ColorPickerDialog(context, symbol.fillColor, true) {
            color -> onFillColorPicked(color)
        }.show()
    }

    private fun onFillColorPicked(color: Int) {
        symbol.fillColor = color
        fillColorButton!!.setBackgroundColor(symbol.fillColor)
    }

    /**
     * Derives the fill from the current line color through ColorUtils.withAlpha with 80, replacing
     * any fill picked earlier.
     */
    private fun onOutlineClicked(view: View) {
        symbol.fillColor = ColorUtils.withAlpha(symbol.color, 80)
        fillColorButton!!.setBackgroundColor(symbol.fillColor)
    }

    /**
     * Both set buttons dismiss the dialog. Other button codes, such as neutral, fall through the
     * when and do nothing, since no such button is added.
     */
    private fun onDialogButton(dialogInterface: DialogInterface, button: Int) {
        when(button) {
            DialogInterface.BUTTON_POSITIVE -> {
                listener!!.onSymbolSelected(symbol)
                dialogInterface.dismiss()
            }
            DialogInterface.BUTTON_NEGATIVE -> dialogInterface.dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater: LayoutInflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_polygon_symbol, null, false)
        polygonColorLabel = view.findViewById(R.id.lblPolygonColor)
        fillColorButton = view.findViewById(R.id.btnFillColor)
        outlineButton = view.findViewById(R.id.btnFromOutline)
        widthSeekBar = view.findViewById(R.id.seekWidth)
        lineWidthText = view.findViewById(R.id.lblLineWidth)
        lineWidthLabel = view.findViewById(R.id.lblLineWidthLabel)
        lineColorButton = view.findViewById(R.id.btnLineColor)
        lineColorLabel = view.findViewById(R.id.lblLineColor)
        symbolSpinner = view.findViewById(R.id.spnPointSymbol)
        symbolAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
                PointSymbol.values().map { symbol -> symbol.label() })
        symbolSpinner?.adapter = symbolAdapter
        // GeoJSON layers and polygons both show the fill controls and differ only in label text.
        // Plain lines hide those controls with GONE, so they take no space in the layout.
        if (geoJsonLayer) {
            polygonColorLabel!!.visibility = View.VISIBLE
            fillColorButton!!.visibility = View.VISIBLE
            outlineButton!!.visibility = View.VISIBLE
            lineColorLabel!!.text = getString(R.string.layer_color)
            lineWidthLabel!!.text = getString(R.string.line_width)
        } else if (polygon) {
            polygonColorLabel!!.visibility = View.VISIBLE
            fillColorButton!!.visibility = View.VISIBLE
            outlineButton!!.visibility = View.VISIBLE
            lineColorLabel!!.text = getString(R.string.polygon_outline)
            lineWidthLabel!!.text = getString(R.string.outline_width)
        } else {
            polygonColorLabel!!.visibility = View.GONE
            fillColorButton!!.visibility = View.GONE
            outlineButton!!.visibility = View.GONE
            lineColorLabel!!.text = getString(R.string.line_color)
            lineWidthLabel!!.text = getString(R.string.line_width)
        }

        // seek bar progress is the stroke width minus one
        widthSeekBar!!.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            // Only user drags change the symbol, so the programmatic progress set below leaves
            // strokeWidth as it is. Progress 0..7 maps to widths 1..8; for example, progress 2
            // stores 3.0f and shows 3.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    symbol.strokeWidth = progress + 1.0f
                    lineWidthText!!.text = requireContext().getString(R.string.width_px, (progress + 1).toString())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }

        })

        widthSeekBar!!.progress = 0
        // Fixes the range to 0..7 before the stored width is applied to the bar.
        widthSeekBar!!.max = 7
        // Preselects the stored shape by its label; getPosition returns -1 when the label is not
        // in the adapter.
        symbolSpinner!!.setSelection(symbolAdapter!!.getPosition(symbol.shape.label()))
        fillColorButton!!.setBackgroundColor(symbol.fillColor)
        lineColorButton!!.setBackgroundColor(symbol.color)
        lineWidthText!!.text = requireContext().getString(R.string.width_px,
            symbol.strokeWidth.toInt().toString())
        // A stored width of 3.0 gives progress 2. Fractional widths are truncated only for
        // display, and the seek bar clamps values outside 1..8 while the label above still shows
        // the truncated stored width.
        widthSeekBar!!.progress = symbol.strokeWidth.toInt() - 1
        lineColorButton!!.setOnClickListener { view: View -> onLineColorClicked(view) }
        fillColorButton!!.setOnClickListener { view: View -> onFillColorClicked(view) }
        symbolSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                // Parses the selected label back to a PointSymbol. The !! throws if the parser
                // returns null, and a missing adapter passes null to the parser.
                symbol.shape = PointSymbol.parser.parse(
                    if (symbolAdapter != null)
                        symbolAdapter!!.getItem(symbolSpinner!!.selectedItemPosition)
                    else
                        null)!!
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }

        outlineButton!!.setOnClickListener { view -> onOutlineClicked(view) }

        val builder = AlertDialog.Builder(context)

        // The title follows the same precedence as the layout: GeoJSON layer first, then polygon,
        // then line.
        when {
            geoJsonLayer -> builder.setTitle(getString(R.string.geojson_layer_symbol))
            polygon -> builder.setTitle(getString(R.string.polygon_symbol))
            else -> builder.setTitle(getString(R.string.line_symbol))
        }
        builder.setView(view)

        this.dlg = builder.create()
        // Both buttons share buttonListener; the standard AlertDialog handling closes the dialog
        // after a click, and onDialogButton also dismisses explicitly.
        this.dlg.setButton(DialogInterface.BUTTON_POSITIVE, requireContext().getString(android.R.string.ok), this.buttonListener)
        this.dlg.setButton(DialogInterface.BUTTON_NEGATIVE, requireContext().getString(android.R.string.cancel), this.buttonListener)

        return this.dlg
    }


}
