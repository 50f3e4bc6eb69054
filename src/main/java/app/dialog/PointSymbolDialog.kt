/*
 * Lets the user pick a point marker's shape, or keep its custom photo image, and its colour, then
 * reports the edited PointMarker to a SymbolListener. setSymbol and setOnSymbolSelectedListener
 * must both be called before the dialog is created and confirmed: onCreateDialog dereferences the
 * symbol to build and preselect rows, and the OK handler dereferences the listener. The row list,
 * the preselection indices and the OK handler's label check all depend on the fixed order in which
 * onCreateDialog adds rows. The marker is edited in place, not copied.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.ImageButton
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import app.attributes.PointMarker
import app.attributes.PointSymbol
import app.codec.ColorPickerDialog
import app.layers.PointStyleAdapter
import app.layers.PointStyleRowItem
import np.com.softwel.nwash_cu.R

class PointSymbolDialog : DialogFragment() {

    /**
     * Both buttons share this listener, and the which argument tells them apart.
     */
    private val clickListener: DialogInterface.OnClickListener =
        DialogInterface.OnClickListener { d: DialogInterface, i: Int ->
            when (i) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // set symbol
                    if (adapter.selectedItem.label != getString(R.string.custom)) {
                        // Falls back to the parser's default shape when the label does not parse.
                        symbol!!.shape = PointSymbol.parser.parse(adapter.selectedItem.label) ?: PointSymbol.parser.defaultSymbol()
                        symbol!!.photoBytes = null
                    }
                    // The listener receives the same object that setSymbol passed in, now changed.
                    listener!!.onSymbolSelected(symbol)
                    d.dismiss()
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    d.dismiss()
                }
            }
        }

    lateinit var dlg: android.app.AlertDialog
    private var listView: ListView? = null
    private var colorButton: ImageButton? = null
    lateinit var adapter: PointStyleAdapter
    /**
     * Set by setSymbol, and required to be non-null in onCreateDialog and in the OK handler.
     */
    private var symbol: PointMarker? = null
    private var listener: SymbolListener? = null

    @JvmField
    var views: MutableMap<Int, View> = mutableMapOf()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val builder = AlertDialog.Builder(context)

        val inflater = activity.layoutInflater
        val layout = inflater.inflate(R.layout.dialog_point_symbol, null, false)

        listView = layout.findViewById(R.id.listView2)
        colorButton = layout.findViewById(R.id.imageButton)
        val points = ArrayList<PointStyleRowItem>()

        points.add(PointStyleRowItem(
            context = activity,
            imageID = resources.getDrawable(R.drawable.ic_point_triangle_48dp),
            label = getString(R.string.point_symbol_triangle)))

        points.add(PointStyleRowItem(
            context = activity,
            imageID = resources.getDrawable(R.drawable.ic_point_square_48dp),
            label = getString(R.string.point_symbol_square)
        ))

        points.add(PointStyleRowItem(
            context = activity, imageID = resources.getDrawable(R.drawable.ic_point_circle_48dp),
            label = getString(R.string.point_symbol_circle)))

        points.add(PointStyleRowItem(
            context = activity, imageID = resources.getDrawable(R.drawable.ic_point_circle_fill_48dp),
            label = getString(R.string.point_symbol_circle_fill)))

        // A fifth, custom row appears only when the marker carries photo bytes, which are decoded
        // into a bitmap for its icon.
        if (symbol!!.photoBytes != null) {
            val bytes = symbol!!.photoBytes
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0 , bytes!!.size)
            val drawable = BitmapDrawable(resources, bitmap)
            points.add(PointStyleRowItem(
                context = activity, imageID = drawable, label = getString(R.string.custom)
            ))
        }

        adapter = PointStyleAdapter(activity, points)
        listView!!.adapter = adapter
        listView!!.choiceMode = AbsListView.CHOICE_MODE_SINGLE
        // The adapter keeps the single selection itself, and notifyDataSetChanged redraws the rows
        // to show it.
        listView!!.setOnItemClickListener { adapterView, view, position, rowID ->
            adapter.select(position)
            adapter.notifyDataSetChanged()
        }

        colorButton!!.setBackgroundColor(symbol!!.color)

        // Indices follow the order the rows were added: 0 triangle, 1 square, 2 circle, 3 filled
        // circle, and 4 the custom photo row, which exists only in this branch.
        if(symbol!!.photoBytes != null) {
            adapter.select(4)
        } else {
            when (symbol!!.shape) {
                PointSymbol.TRIANGLE -> adapter.select(0)
                PointSymbol.SQUARE -> adapter.select(1)
                PointSymbol.CIRCLE -> adapter.select(2)
                PointSymbol.FILLED_CIRCLE -> adapter.select(3)
            }
        }

        colorButton!!.setOnClickListener {
            // The picked colour is written to the marker at once, so it stays changed even if
            // Cancel follows, since the negative button only dismisses.
            val dialog = ColorPickerDialog(context,
                symbol!!.color) { color -> symbol!!.color = color

                colorButton!!.setBackgroundColor(color)
            }
            dialog.show()

        }

        colorButton!!.setBackgroundColor(symbol!!.color)



        builder.setTitle(getString(R.string.point_symbol))
        builder.setView(layout)

        dlg = builder.create()

        // Buttons are added to the created dialog with the shared clickListener instead of through
        // the builder.
        dlg.setButton(
            DialogInterface.BUTTON_POSITIVE,
            requireContext().getString(android.R.string.ok),
            clickListener)
        dlg.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            requireContext().getString(android.R.string.cancel),
            clickListener
        )

        return dlg
    }

    fun setSymbol(symbol: PointMarker?) {
        this.symbol = symbol
    }

    fun setOnSymbolSelectedListener(listener: SymbolListener) {
        this.listener = listener
    }

    interface SymbolListener {
        fun onSymbolSelected(symbol: PointMarker?)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    fun clearViews() {
        views.clear()
    }
}
