/*
 * Shows one feature layer's name, attribute list and label-field picker in a dialog, and writes
 * each edit straight to the layer with save(). newInstance must set the layer before the dialog is
 * created, because onCreateDialog reads it to fill every view. Rename, add-attribute and label
 * selection each have their own handler. On Close, map labels are reloaded only if the label field
 * differs from the value captured at creation, and then the layer is passed to onLayerChanged.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import app.attributes.AttributeField
import app.attributes.AttributeType
import app.attributes.FeatureLayer
import app.layers.AttributeAdapter
import app.migration.Project
import app.util.mapSession

import np.com.softwel.nwash_cu.R

class LayerSettingsDialog : DialogFragment() {
    lateinit var txtLayerName : TextView
    lateinit var txtLayerRename: TextView
    lateinit var btnAddLayerAttr: ImageButton
    lateinit var lstAttributes : ListView
    lateinit var spnLabelField : Spinner
    lateinit var attributeAdapter : AttributeAdapter
    lateinit var featureLayer : FeatureLayer
    private var onLayerChanged: (FeatureLayer) -> Unit = {}
    /**
     * Captured in onCreateDialog so that onCloseClick can tell whether any path changed the label
     * field while the dialog was open.
     */
    private var originalLabelField : String = ""


    private fun onRenameClick(view: View){
        // A read-only project makes the rename link do nothing.
        if (Project.current!!.isReadOnly) return
        val inputDialog = TextInputDialog.factory.create(getString(R.string.rename_layer),
            getString(R.string.rename_layer_msg,featureLayer.name), getString(R.string.layer_name),
            getString(R.string.rename), getString(R.string.cancel), true, true,
                featureLayer.name )
        // The validator returns false to reject a name already in use. Keeping the same name is
        // accepted without saving.
        inputDialog.setPositiveValidator { layerName->
            if (featureLayer.name==layerName)
                true
            else if (FeatureLayer.isNameAvailable(layerName)) {
                featureLayer.name = layerName
                featureLayer.save()
                txtLayerName.text = featureLayer.name
                true
            } else false
        }
        inputDialog.show(requireActivity().supportFragmentManager, "")

    }

    private fun onAddAttributeClick(view: View){
        activity?.let {
            val attrChooser = AttributeChooserDialog.newInstance(featureLayer.subtitle){attrId->

                attributeAdapter.items.add(AttributeField.findByUuid(attrId)!!)
                attributeAdapter.notifyDataSetChanged()
                populateLabelSpinner()
            }
            attrChooser.show(requireActivity().supportFragmentManager,"")
        }
    }

    private val onCloseListener = DialogInterface.OnClickListener{ _, _-> onCloseClick()}
    private fun onCloseClick(){
        // The label field can change through the spinner or through the adapter's field-selected
        // listener.
        if (originalLabelField != featureLayer.labelFieldId) {
            // Label field changed, reload labels
            mapSession?.gnssListener?.reloadLayer(featureLayer.subtitle)
        }
        onLayerChanged(featureLayer)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)
        val layout = requireActivity().layoutInflater.inflate(R.layout.dialog_feature_layer_settings, null)
        txtLayerName = layout.findViewById(R.id.txtLayerName)
        btnAddLayerAttr = layout.findViewById(R.id.btnAddLayerAttr)
        txtLayerRename = layout.findViewById(R.id.txtLayerRename)
        lstAttributes = layout.findViewById(R.id.lstAttributes)
        spnLabelField = layout.findViewById(R.id.spnLabelField)
        txtLayerRename.paintFlags = txtLayerRename.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        txtLayerName.text = featureLayer.name
        originalLabelField = featureLayer.labelFieldId

        attributeAdapter = AttributeAdapter(requireContext(), featureLayer.attributeFields)
        // This only sets the label id. Rebuilding the spinner moves its selection to match.
        attributeAdapter.setOnFieldSelectedListener{fieldId->
            featureLayer.labelFieldId = fieldId
            populateLabelSpinner()
        }

        populateLabelSpinner()
        lstAttributes.adapter = attributeAdapter
        txtLayerRename.setOnClickListener{ onRenameClick(it) }
        btnAddLayerAttr.setOnClickListener{ onAddAttributeClick(it) }

        builder.setView(layout)
        builder.setTitle(getString(R.string.layer_settings))
        val alert = builder.create()
        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.close), onCloseListener)
        // Adding attributes is hidden in read-only projects.
        btnAddLayerAttr.visibility = if (Project.current?.isReadOnly == true) View.GONE else View.VISIBLE
        return alert
    }

    fun populateLabelSpinner() {
        // Photo, audio and video fields are left out, so they can never become the label.
        val fields = featureLayer.attributeFields.filter { field ->
            field.dataType != AttributeType.PHOTO && field.dataType != AttributeType.AUDIO && field.dataType != AttributeType.VIDEO
        }
        // Entry 0 means no label, so field i sits at position i+1. onItemSelected reverses this
        // with position - 1. For example, fields [A, B] give ["(NO LABEL)", "A", "B"].
        val displayList = mutableListOf<String?>("(NO LABEL)") + fields.map { it.fieldName }
        val labelField = fields.firstOrNull { it.uuid == featureLayer.labelFieldId }
        // This matches by name, so a duplicate name selects its first occurrence. With no matching
        // field it looks up null, which gives -1 unless some fieldName is null. With label B in
        // the example above it gives 2.
        val selectedIndex = displayList.indexOf(labelField?.fieldName)

        spnLabelField.adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_dropdown_item, displayList
        )
        spnLabelField.onItemSelectedListener = null // avoid firing during setSelection
        spnLabelField.setSelection(selectedIndex)
        spnLabelField.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    // An empty id stands for no label, the same value that onCloseClick compares
                    // against originalLabelField.
                    featureLayer.labelFieldId = ""
                } else {
                    featureLayer.labelFieldId = fields[position - 1].uuid
                }
                // Every selection saves the layer at once, so Close only triggers the reload and
                // the callback. The adapter is refreshed so the list shows the new label field.
                featureLayer.save()
                attributeAdapter.notifyDataSetChanged()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }
    }

    companion object {
        /**
         * The layer is held only in the field set here, not in the fragment's arguments Bundle.
         */
        fun newInstance(layer: FeatureLayer): LayerSettingsDialog {
            val dialog = LayerSettingsDialog()
            dialog.featureLayer = layer
            return dialog
        }
    }
}
