/*
 * A dialog fragment that adds a new project attribute or edits an existing one: a name, a data
 * type picked from a spinner and, for the third data type, a list of option values. The companion
 * factories set the mode, the attribute and the callbacks before the dialog is shown.
 * onCreateDialog builds and fills the controls, and onStart then wires the buttons so that a
 * failed validation keeps the dialog open. Saving persists a ProjectAttribute and passes it to
 * onAttributeAdded. Deleting asks for confirmation and only hands the attribute to
 * onAttributeDeleted, leaving the removal to the caller.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import android.widget.TableLayout
import app.layers.OptionsListAdapter
import app.migration.AttributeDataType
import app.migration.Project
import app.migration.ProjectAttribute
import app.util.showFragmentToastMessage
import np.com.softwel.nwash_cu.R

class AttributeEditorDialog : androidx.fragment.app.DialogFragment()
{
    /**
     * Attribute being edited; it stays null in add mode, and when set, onCreateDialog copies its
     * name, type and choices into the controls.
     */
    var attribute: ProjectAttribute? = null
    lateinit var optionsListAdapter : OptionsListAdapter
    lateinit var OptionsView: TableLayout
    lateinit var lstOptions: ListView
    lateinit var btnAddOption : ImageButton
    lateinit var spnAttrType : Spinner
    lateinit var txtAttrName : EditText
    var fieldOnly : Boolean = false
    var onAttributeAdded: ((ProjectAttribute) -> Unit) = {}
    var onAttributeDeleted: ((ProjectAttribute) -> Unit) = {}
    /**
     * Defaults to true and only createForEdit sets it false, which changes the title and button
     * texts, adds the delete button and sends saving down the update path.
     */
    private var addMode : Boolean = true

    private fun onAddOptionClicked(view:View)
    {

        val option =
                TextInputDialog.create(
                        getString(R.string.add_option),
                        getString(R.string.enter_option_value),
                        "",
                        getString(R.string.add),
                        getString(R.string.cancel),
                        true,
                        true)

        // The lambda returns false for a blank value or one already in the list, using an exact,
        // case-sensitive match. Only on success does it append the value to the adapter's list and
        // refresh the list view.
        option.positiveValidator = {
            val valid =
                if (it.isBlank())
                {
                    showFragmentToastMessage(this, "Please enter a value.")
                    false
                }
                else if (optionsListAdapter.items.contains(it))
                {
                    showFragmentToastMessage(this, getString(R.string.option_exists))
                    false
                }
                else
                {
                    optionsListAdapter.items.add(it)
                    optionsListAdapter.notifyDataSetChanged()
                    true
                }

            valid
        }

        option.show(requireActivity().supportFragmentManager, null)
    }

    private fun onDeleteClicked(view: View)
    {
        val confirm = ConfirmDialogFragment.factory
            .createWithText(
                "Delete Project Attribute",
                "Are you sure?",
                "Yes",
                "No")

        // The delete button is added only in edit mode, where createForEdit has set attribute, so
        // the non-null assertion holds on this path; the editor is dismissed after the callback
        // runs.
        confirm.positiveEnabled =
            {
                onAttributeDeleted(attribute!!)
                this.dismiss()
                true
            }

        confirm.show(this.parentFragmentManager, "")
    }

    private fun onSaveClicked(dlg: AlertDialog, view: View)
    {
        val newAttrName = txtAttrName.text.toString().trim()

        // In edit mode the name box is disabled, so the trimmed, case-insensitive lookup finds the
        // attribute being edited; if no match is found, a toast is shown and the dialog stays
        // open.
        if (!addMode)
        {
            val project = Project.current()!!
            val foundAttribute =
                project.attributes
                    .firstOrNull {
                        it.attributeName.trim().equals(
                            newAttrName,
                            true) }

            if (foundAttribute != null)
            {
                foundAttribute.attributeName = txtAttrName.text.toString()
                foundAttribute.dataType = spnAttrType.selectedItem as AttributeDataType
                foundAttribute.choices = optionsListAdapter.joinedChoices()
                // Editing always clears the attribute's stored value, even when only its options
                // changed.
                foundAttribute.attributeValue = ""
                foundAttribute.save()
                onAttributeAdded(foundAttribute)

                dlg.dismiss()
            }
            else
            {
                showFragmentToastMessage(this, getString(R.string.attribute_nonexist))
            }

            return
        }

        // Add mode rejects a blank name, then rejects any name that matches an existing attribute
        // after trimming and ignoring case; for example, an existing "Depth " blocks a new
        // "depth".
        if (txtAttrName.text.isNullOrBlank())
        {
            showFragmentToastMessage(this, getString(R.string.enter_attr_name))
            return
        }
        else
        {
            val project = Project.current()!!
            val matchingName =
                project.attributes.count {
                    it.attributeName.trim().equals(
                        newAttrName,
                        true) }

            if (matchingName > 0)
            {
                val message = getString(R.string.attribute_exists, txtAttrName.text.toString())
                showFragmentToastMessage(this, message)

                return
            }
        }

        val dataType = spnAttrType.selectedItem as AttributeDataType
        val choices = optionsListAdapter.joinedChoices()
        // The new attribute starts with an empty value, and its choices are the adapter's items
        // joined by joinedChoices.
        val newAttribute = ProjectAttribute(newAttrName, "", dataType, choices, false)
        newAttribute.save()
        onAttributeAdded(newAttribute)

        dlg.dismiss()
    }

    private fun onCancelClicked(dlg: AlertDialog, view: View)
    {
        dlg.dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        val context = requireContext()
        // A fresh, empty adapter is made on each dialog creation; in edit mode it is filled below
        // from the attribute's choice list.
        optionsListAdapter = OptionsListAdapter(context, mutableListOf())

        val dialogView = requireActivity().layoutInflater.inflate(R.layout.dialog_attribute_editor, null, false)
        OptionsView = dialogView.findViewById(R.id.OptionsView)
        lstOptions = dialogView.findViewById(R.id.lstOptions)
        btnAddOption = dialogView.findViewById(R.id.btnAddOption)
        spnAttrType = dialogView.findViewById(R.id.spnAttrType)
        txtAttrName = dialogView.findViewById(R.id.txtAttrName)

        OptionsView.visibility = View.GONE
        lstOptions.adapter = optionsListAdapter
        btnAddOption.setOnClickListener {
            onAddOptionClicked(it)
        }

        //region ComboBox

        spnAttrType.adapter =
            ArrayAdapter(context,
                android.R.layout.simple_spinner_dropdown_item,
                AttributeDataType.values())

        spnAttrType.onItemSelectedListener = object:
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long)
            {
                // The spinner lists AttributeDataType.values() in declaration order, so position 2
                // is the third constant; the options panel is shown only for that type. This must
                // stay in step with the selection indices used below.
                if (position == 2)
                    OptionsView.visibility = View.VISIBLE
                else
                    OptionsView.visibility = View.GONE
            }

            override fun onNothingSelected(parent: AdapterView<*>?)
            {
                // Do nothing...
            }
        }

        //endregion ComboBox

        // Set initial values of controls here.
        attribute?.let {

            txtAttrName.setText(attribute?.attributeName ?: "")

            when (it.dataType)
            {
            // Indices 0 and 1 are assumed to be the positions of TEXT and NUMERIC in values(), and
            // every other type maps to index 2 with the options panel shown.
            AttributeDataType.TEXT -> spnAttrType.setSelection(0)
            AttributeDataType.NUMERIC -> spnAttrType.setSelection(1)
            else -> {
                spnAttrType.setSelection(2)
                OptionsView.visibility = View.VISIBLE
            }
            }

            // Name and type are locked once an existing attribute is loaded, so editing can change
            // only the option list.
            txtAttrName.isEnabled = false
            spnAttrType.isEnabled = false

            // If getChoiceList returns null, the option list stays empty.
            it.getChoiceList()?.let { choiceList -> optionsListAdapter.items.addAll(choiceList) }
        }

        //region AlertDialogBuilder
        val builder = AlertDialog.Builder(this.context)
        builder.setView(dialogView)

        if (addMode)
        {
            // In add mode, there is no delete button.

            builder.setTitle(getString(R.string.add_project_attribute))
            // A null listener is passed here because the real handlers are attached in onStart.
            // That way the dialog closes only when a handler calls dismiss, not on every click.
            builder.setPositiveButton(getString(R.string.add), null)
            // Re-enables the name box in add mode, undoing the lock above if an attribute was also
            // supplied.
            txtAttrName.isEnabled = true
        }
        else
        {
            // In edit mode, we show the delete button.

            builder.setTitle(getString(R.string.edit_project_attribute))
            builder.setPositiveButton(getString(R.string.save), null)
            builder.setNeutralButton(getString(R.string.delete), null)
        }

        builder.setNegativeButton(getString(R.string.cancel), null)


        return builder.create()
        //endregion
    }

    /**
     * An AlertDialog's buttons can be fetched only once the dialog has been created and shown,
     * which is why they are wired here and not in onCreateDialog.
     */
    override fun onStart()
    {
        super.onStart()
        val d: Dialog ?= dialog

        if(d != null)
        {
            val dialog = d as AlertDialog
            val positiveBtn = dialog.getButton(Dialog.BUTTON_POSITIVE)
            val negativeBtn = dialog.getButton(Dialog.BUTTON_NEGATIVE)
            val neutralBtn = dialog.getButton(Dialog.BUTTON_NEUTRAL)

            neutralBtn.setOnClickListener {

                onDeleteClicked(it)
            }

            positiveBtn.setOnClickListener {

                onSaveClicked(dialog, it)
            }

            negativeBtn.setOnClickListener {

                onCancelClicked(dialog, it)
            }
        }
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
    }

    companion object
    {
        // Builds an edit-mode dialog for an existing attribute. Both callbacks are stored in plain
        // fields, not in the fragment arguments.
        fun createForEdit(
                field: ProjectAttribute,
                onAdded: (ProjectAttribute) -> Unit,
                onDeleted: (ProjectAttribute) -> Unit,
            ): AttributeEditorDialog
        {
            val dlg = AttributeEditorDialog()

            with(dlg)
            {
                attribute = field
                addMode = false
                onAttributeAdded = onAdded
                onAttributeDeleted = onDeleted
                fieldOnly = true
            }

            return dlg
        }

        // Builds an add-mode dialog: attribute stays null, addMode keeps its default of true, and
        // no delete callback is set.
        fun createForAdd(
            onAdded: (ProjectAttribute) -> Unit)
        : AttributeEditorDialog
        {
            val dlg = AttributeEditorDialog()

            with(dlg)
            {
                onAttributeAdded = onAdded
            }

            return dlg
        }
    }
}
