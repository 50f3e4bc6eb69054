/*
 * Builds its form in code; layerId and onChosen are plain fields that only newInstance sets.
 * onStart rebinds the Add button so that onAddClicked can check the name, build and save the
 * field, report its uuid and close the dialog itself.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import app.attributes.AttributeField
import app.attributes.AttributeType
import app.attributes.FeatureLayer
import app.util.showFragmentToastMessage
import np.com.softwel.nwash_cu.R
import java.util.UUID

/**
 * Adds an attribute field (name, type and, for OPTIONS, one choice per line) to a feature layer
 * and hands the new field's uuid to onChosen. Add keeps the dialog open while the name is
 * blank or already used in the layer.
 */
class AttributeChooserDialog : DialogFragment() {
    /**
     * The uuid of the layer the new field joins; it is empty until newInstance sets it.
     */
    private var layerId: String = ""
    private var onChosen: (String) -> Unit = {}
    private lateinit var txtName: EditText
    private lateinit var spnType: Spinner
    private lateinit var txtChoices: EditText

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val padding = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(padding, padding, padding, padding)

        txtName = EditText(context)
        txtName.hint = "Attribute name"
        txtName.inputType = InputType.TYPE_CLASS_TEXT
        layout.addView(txtName)

        spnType = Spinner(context)
        // The spinner shows each type's display name through toString, and selectedItem returns
        // the AttributeType itself.
        spnType.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, AttributeType.values())
        layout.addView(spnType)

        txtChoices = EditText(context)
        txtChoices.hint = "Options, one per line"
        txtChoices.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        // Hidden until OPTIONS is selected; the listener below switches it on and off.
        txtChoices.visibility = View.GONE
        layout.addView(txtChoices)

        spnType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                txtChoices.visibility =
                    if (spnType.selectedItem == AttributeType.OPTIONS) View.VISIBLE else View.GONE
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        val builder = AlertDialog.Builder(context)
        builder.setTitle("Add Attribute")
        builder.setView(layout)
        // The positive button is bound in onStart, so a refused name does not close the dialog.
        builder.setPositiveButton(getString(R.string.add), null)
        builder.setNegativeButton(getString(R.string.cancel), null)
        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // If the dialog does not exist yet, no listener is bound.
        val dlg = dialog as AlertDialog? ?: return
        dlg.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener { onAddClicked(dlg) }
    }

    private fun onAddClicked(dlg: AlertDialog) {
        val name = txtName.text.toString().trim()
        if (name.isBlank()) {
            showFragmentToastMessage(this, getString(R.string.enter_attr_name))
            return
        }
        // The duplicate check asks the stored layer through findAttributeField; if no layer has
        // this uuid, the name is accepted.
        if (FeatureLayer.findByUuid(layerId)?.findAttributeField(name) != null) {
            showFragmentToastMessage(this, getString(R.string.attribute_exists, name))
            return
        }
        val type = spnType.selectedItem as AttributeType
        val choices = if (type == AttributeType.OPTIONS)
            // Drops blank lines and trims each line, then joins the rest with "||", e.g. " Yes
            // \n\nNo" gives "Yes||No"; every other type stores an empty string.
            txtChoices.text.toString().lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("||")
        else ""
        val field = AttributeField(UUID.randomUUID().toString(), name, type, layerId, choices)
        // The field is saved before its uuid is handed to onChosen and the dialog is closed.
        field.save()
        onChosen(field.uuid)
        dlg.dismiss()
    }

    companion object {
        /**
         * Creates the dialog through this method rather than the constructor, because this is the
         * only place that sets layerId and onChosen.
         */
        fun newInstance(layerId: String, onChosen: (String) -> Unit): AttributeChooserDialog {
            val dialog = AttributeChooserDialog()
            dialog.layerId = layerId
            dialog.onChosen = onChosen
            return dialog
        }
    }
}
