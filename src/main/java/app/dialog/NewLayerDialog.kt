package app.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.attributes.PointMarker
import app.migration.Project
import app.util.showToastMessage
import np.com.softwel.nwash_cu.R

class NewLayerDialog : DialogFragment() {
    /** Indicates layer will have drawn features. */
    private var drawn = false

    /** If editing a datalayer, its existing name ... */
    private var existingName: String? = null

    /** Name input. */
    private var nameInput: EditText? = null

    /** Geometry type. */
    private var typeSpinner: Spinner? = null

    /** Layer symbol. */
    private var symbol = PointMarker.createDefault()

    /** Symbol button. */
    private var symbolButton: ImageButton? = null

    /** The dialog being displayed. */
    private lateinit var dlg: AlertDialog

    /**
     * Build the dialog for adding new layer.
     *
     * @param savedInstanceState Bundle buffer.
     * @return AlertDialog dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)

        val inflater = requireActivity().layoutInflater
        @SuppressLint("InflateParams")
        val dialogView = inflater.inflate(R.layout.dialog_new_datalayer, null)

        // Setup fields
        drawn = requireArguments().getBoolean("drawn")
        nameInput = dialogView.findViewById(R.id.txtLayerName)
        symbolButton = dialogView.findViewById(R.id.btnLayerSymbol)
        typeSpinner = dialogView.findViewById(R.id.spnLayerType)

        // Title depends on adding or editing layer
        if (existingName == null) { // new layer
            if (drawn) {
                builder.setTitle(getString(R.string.new_drawn_feature_layer))
            } else {
                builder.setTitle(getString(R.string.new_feature_layer))
            }
        } else {
            // Existing name is set - editing layer
            if (drawn) {
                builder.setTitle(getString(R.string.edit_drawn_feature_layer))
            } else {
                builder.setTitle(getString(R.string.edit_feature_layer))
            }
        }

        typeSpinner?.apply {
            adapter = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                this@NewLayerDialog.resources.getStringArray(R.array.geom_types)
            )
        }

        // Suggest a name for the layer ..
        nameInput?.apply {
            // The suggestion is set before the spinner listener exists, so its first
            // onItemSelected only redraws the symbol and does not touch the name.
            setText(suggestLayerName())
        }

        symbolButton?.apply {
            // Set symbol icon
            setImageBitmap(symbol.renderGeometry(getGeometryType()))
        }

        // Select symbol handler
        symbolButton?.setOnClickListener { onSymbolButtonClicked(this, it) }

        // The spinner has an adapter by now, so getGeometryType can index a valid position.
        typeSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Update symbol picker for selected geometry type.
                symbolButton?.apply {
                    setImageBitmap(symbol.renderGeometry(getGeometryType()))
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        builder.setView(dialogView)
        // A null listener keeps the builder from auto-dismissing. onDialogShown attaches handlers,
        // so a duplicate name only shows a toast and the dialog stays open.
        builder.setPositiveButton(getString(R.string.add), null)
        builder.setNegativeButton(getString(R.string.cancel), null)

        dlg = builder.create()
        // Buttons exist only once the dialog is shown, so click handlers are wired in the show
        // listener rather than here.
        dlg.setOnShowListener { onDialogShown(this, it) }

        return dlg
    }

    /**
     * Handle event when dialog is dismissed.
     *
     * @param dialog DialogInterface dialog.
     */
    override fun onDismiss(dialog: DialogInterface) {
        val target = targetFragment
        // onDismiss runs after every dismissal, including the one in saveLayer. A successful add
        // therefore reports OK and then CANCELLED, and the cancel button reports CANCELLED twice.
        target?.onActivityResult(NEW_LAYER_DIALOG_CANCELLED, Activity.RESULT_CANCELED, null)

        super.onDismiss(dialog)
    }

    /**
     * Return the geometry type selected in the spinner, POINT if the name is not recognised.
     *
     * @return GeometryType the new geometry type.
     */
    private fun getGeometryType(): GeometryType {
        val geomTypes = resources.getStringArray(R.array.geom_types)
        // This assumes the spinner adapter is built from the same geom_types array, so a position
        // maps directly to a name.
        val geoType = geomTypes[typeSpinner!!.selectedItemPosition]

        // A name that fromName does not recognise maps to POINT instead of failing.
        return GeometryType.fromName(geoType) ?: GeometryType.POINT
    }

    /**
     * Suggest layer name.
     *
     * @return String suggested name.
     */
    fun suggestLayerName(): String {
        // With no project there are no layers to clash with, so the first name is returned
        // directly.
        if (Project.current() == null) return "Layer1"

        val allLayers = FeatureLayer.getAllLayers()
        var layerCount = 1
        // Every hit restarts the scan from the first layer, so the result is the lowest free
        // "LayerN" whatever the list order. For example, with Layer1 and Layer2 taken, the result
        // is Layer3.
        do {
            var found = false
            for (layer in allLayers) {
                val layerName = layer.title
                if (layerName == "Layer$layerCount") {
                    layerCount++
                    found = true
                    break
                }
            }
        } while (found)

        return "Layer$layerCount"
    }

    /** Save the new/edited layer. */
    fun saveLayer() {
        // A null input gives the text "null", not an empty name, because toString is called on a
        // nullable value.
        val layerName = nameInput?.text.toString()
        if (FeatureLayer.isNameAvailable(layerName)) {
            // Save new layer
            val fl = FeatureLayer.createLayer(layerName, getGeometryType(), symbol, drawn)
            FeatureLayer.saveLayer(fl)

            // Send results back to the calling fragment...
            val intent = Intent()
            // The extra sent back as the layer id is the layer's subtitle.
            intent.putExtra(INTENT_LAYER_ID, fl.subtitle)

            val target = targetFragment
            // The result code argument carries the OK request code and the result is 0. Receivers
            // must tell outcomes apart by the first argument.
            target?.onActivityResult(NEW_LAYER_DIALOG_OK, 0, intent)
            dismiss()
        } else {
            // Layername exists
            context?.let { showToastMessage(it, "Layer having name $layerName exists") }
        }
    }

    // ======================================================================
    //  Companion object to manage dialogs ...
    // ======================================================================
    companion object factory {
        /** Request code reported when a layer was added. */
        private const val NEW_LAYER_DIALOG_OK = 10000

        /** Request code reported when the dialog was cancelled or dismissed. */
        private const val NEW_LAYER_DIALOG_CANCELLED = 10001

        /** Intent extra carrying the new layer's id. */
        private const val INTENT_LAYER_ID = "LayerID"

        /**
         * Create a new instance of the layer dialog.
         *
         * @param drawn         `true` if layer has user drawn features, `false`
         * otherwise.
         * @param tgt           Target fragment.
         * @return newInstance of [NewLayerDialog].
         */
        fun create(drawn: Boolean, tgt: Fragment?): NewLayerDialog {
            val f = NewLayerDialog()

            // Pass arguments ...
            setDrawnFlag(f, drawn)

            // Set the targets codes ...
            f.setTargetFragment(tgt, NEW_LAYER_DIALOG_OK)
            // Only the last call takes effect, so the stored request code is CANCELLED. The result
            // callbacks pass their own codes explicitly.
            f.setTargetFragment(tgt, NEW_LAYER_DIALOG_CANCELLED)

            return f
        }

        /**
         * Set the "drawn" flag argument.
         *
         * @param fragment [NewLayerDialog] fragment.
         * @param drawn    `true` if layer has user drawn features, `false`
         * otherwise.
         */
        private fun setDrawnFlag(fragment: NewLayerDialog, drawn: Boolean) {
            fragment.putDrawnArgument(drawn)
        }

        /**
         * Return the symbol button.
         *
         * @param fragment [NewLayerDialog] fragment.
         * @return ImageButton symbol button.
         */
        private fun getSymbolButton(fragment: NewLayerDialog): ImageButton? {
            return fragment.symbolButton
        }

        /**
         * Return the geometry type.
         *
         * @param fragment [NewLayerDialog] fragment.
         * @return GeometryType geometry type.
         */
        private fun getGeometryTypeOf(fragment: NewLayerDialog): GeometryType {
            return fragment.getGeometryType()
        }

        /**
         * Return the layer symbol.
         *
         * @param fragment [NewLayerDialog] fragment.
         * @return PointMarker layer symbol.
         */
        private fun getSymbol(fragment: NewLayerDialog): PointMarker {
            return fragment.symbol
        }

        /**
         * Set the layer symbol.
         *
         * @param fragment [NewLayerDialog] fragment.
         * @param symbol PointMarker layer symbol.
         */
        private fun setSymbol(fragment: NewLayerDialog, symbol: PointMarker) {
            fragment.symbol = symbol
        }

        /**
         * Handle event when symbol button is pressed.
         *
         * @param fragment [NewLayerDialog] fragment.
         * @param view View clicked.
         */
        private fun onSymbolButtonClicked(fragment: NewLayerDialog, view: View) {
            val fm = fragment.parentFragmentManager
            SymbolPicker.showSymbolPicker(fm, fragment.getGeometryType(), fragment.symbol, object : SymbolPicker.SymbolListener {
                override fun onSymbolSelected(symbol: PointMarker?) {
                    if (symbol != null) {
                        // A null selection keeps the previous symbol, but the button is still
                        // redrawn below.
                        setSymbol(fragment, symbol)
                    }

                    getSymbolButton(fragment)?.apply {
                        // Set symbol icon
                        setImageBitmap(getSymbol(fragment).renderGeometry(getGeometryTypeOf(fragment)))
                    }
                }
            })
        }

        /**
         * Handle event when dialog is displayed.
         *
         * @param fragment [NewLayerDialog] fragment.
         * @param di DialogInterface instance.
         */
        private fun onDialogShown(fragment: NewLayerDialog, di: DialogInterface) {
            val dlg = fragment.dlg

            // --- Add buttons to process input
            val addbtn: Button = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
            val cancelBtn: Button = dlg.getButton(AlertDialog.BUTTON_NEGATIVE)

            addbtn.setOnClickListener { onAddClicked(fragment, it) }
            cancelBtn.setOnClickListener { onCancelClicked(fragment, it) }
        }

        /**
         * Handle event when add is clicked.
         *
         * @param fragment [NewLayerDialog] fragment.
         * @param vw View clicked.
         */
        private fun onAddClicked(fragment: NewLayerDialog, vw: View) {
            fragment.saveLayer()
        }

        /**
         * Handle event when cancel is clicked.
         *
         * @param fragment [NewLayerDialog] fragment.
         * @param view View clicked.
         */
        private fun onCancelClicked(fragment: NewLayerDialog, view: View) {
            val target = fragment.targetFragment
            target?.onActivityResult(NEW_LAYER_DIALOG_CANCELLED, Activity.RESULT_CANCELED, null)
            fragment.dismiss()
        }
    }

    // ===========================================================================
    //  Helper methods...
    // ===========================================================================
    /** Arguments management methods ... */
    private fun putDrawnArgument(drawn: Boolean) {
        val bundle = Bundle()
        bundle.putBoolean("drawn", drawn)
        arguments = bundle
    }

    /** View cache ... */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    /** Handle event when fragments view destroyed. */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /** Delete view cache... */
    fun clearViewCache() {
        viewCache.clear()
    }
}
