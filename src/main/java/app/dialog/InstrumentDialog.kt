/*
 * Shows an add-or-edit form for a GNSS instrument model with a name and two multi-line command
 * lists, and writes the result into the shared InstrumentModels.models list. Callers use setModel
 * before the dialog is created to switch to edit mode. onCreateDialog reads model to pick the
 * title, decide whether to add a Delete button and prefill the fields. The buttons get their click
 * handlers in bindButtons once the dialog is shown, so each handler decides when the dialog
 * closes. Save and confirmed delete both persist through InstrumentModel.saveModels and then
 * notify the listener.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.gnss.InstrumentModel
import app.gnss.InstrumentModels
import np.com.softwel.nwash_cu.R

class InstrumentDialog : DialogFragment() {
    /**
     * Null means add mode; a non-null value is the entry edited in place and removed on delete. It
     * must be set before onCreateDialog runs, because the title, the Delete button and the prefill
     * are decided there.
     */
    private var model: InstrumentModel? = null
    private var nameLabel: TextView? = null
    private var nameInput: EditText? = null
    private var ccLabel: TextView? = null
    private var ccInput: EditText? = null
    private var dcLabel: TextView? = null
    private var dcInput: EditText? = null
    /**
     * Optional; it is notified after each save or delete has been persisted.
     */
    private var listener: InstrumentListener? = null

    interface InstrumentListener {
        fun onModelSaved()
    }

    fun setModel(im: InstrumentModel) {
        model = im
    }

    fun setListener(lis: InstrumentListener) {
        listener = lis
    }

    private val saveClickListener = View.OnClickListener { view -> onSaveClicked(view) }

    /**
     * Splits each command box on CRLF, LF or CR and cuts off trailing empty lines by keeping
     * entries up to the last non-empty one. For example, "a\nb\n\n" gives [a, b], "a\n\nb" keeps
     * the blank middle entry, and an empty box gives an empty list because indexOfLast returns -1.
     */
    private fun onSaveClicked(view: View) {
        val name = nameInput!!.text.toString()
        val ccFull = ccInput!!.text.toString()
        val dcFull = dcInput!!.text.toString()

        // one entry per line, trailing empty lines are dropped
        if (model == null) {
            // New models are created with false as the fourth argument and appended to the shared
            // list.
            val newModel = InstrumentModel(name,
                ccFull.split(Regex("\\r\\n|\\n|\\r")).let { it.subList(0, 1 + it.indexOfLast { s -> s.isNotEmpty() }) }.toTypedArray(),
                dcFull.split(Regex("\\r\\n|\\n|\\r")).let { it.subList(0, 1 + it.indexOfLast { s -> s.isNotEmpty() }) }.toTypedArray(),
                false)

            InstrumentModels.models.add(newModel)
        } else {
            // Edit mode mutates the existing object, so every holder of that reference sees the
            // new name and commands.
            model!!.name = nameInput!!.text.toString()
            model!!.connectCommands = ArrayList(ccFull.split(Regex("\\r\\n|\\n|\\r")).let { it.subList(0, 1 + it.indexOfLast { s -> s.isNotEmpty() }) }.toTypedArray().asList())
            model!!.closeCommands = ArrayList(dcFull.split(Regex("\\r\\n|\\n|\\r")).let { it.subList(0, 1 + it.indexOfLast { s -> s.isNotEmpty() }) }.toTypedArray().asList())
        }

        // Persist first, then notify, then close, so the listener only runs after saveModels has
        // returned.
        InstrumentModel.saveModels()
        listener?.onModelSaved()
        dismiss()
    }

    private val cancelClickListener = View.OnClickListener { view -> onCancelClicked(view) }

    private fun onCancelClicked(view: View) {
        dismiss()
    }

    private val deleteClickListener = View.OnClickListener { view ->  onDeleteClicked(view) }

    /**
     * Asks for confirmation in a second dialog. Only Yes deletes; No closes the confirmation and
     * leaves this dialog open.
     */
    private fun onDeleteClicked(view: View) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())

        builder.setIcon(R.drawable.ic_warning_black_36dp)
        builder.setTitle("Delete Instrument Model")
        builder.setMessage("Are you sure you want to delete this instrumentListener model?")
        builder.setPositiveButton("Yes") { dialogInterface: DialogInterface, i: Int ->
            onDeleteConfirmed(dialogInterface, i)}
        builder.setNegativeButton("No", null)
        builder.show()
    }

    private fun onDeleteConfirmed(dialogInterface: DialogInterface, i: Int) {
        // Removes the entry by equality. This is reachable only in edit mode, since the Delete
        // button is added only when model is non-null.
        InstrumentModels.models.remove(model)

        InstrumentModel.saveModels()
        listener?.onModelSaved()
        dismiss()
    }

    /**
     * Called from the show listener because AlertDialog buttons are created when the dialog is
     * shown. Replacing their click listeners stops the default auto-dismiss, so Save, Cancel and
     * Delete each close the dialog themselves.
     */
    private fun bindButtons(dlg: AlertDialog, diListener: DialogInterface) {
        val button = dlg.getButton(DialogInterface.BUTTON_POSITIVE)
        val negativeButton = dlg.getButton(DialogInterface.BUTTON_NEGATIVE)
        val deleteButton = dlg.getButton(DialogInterface.BUTTON_NEUTRAL)

        button.setOnClickListener(saveClickListener)
        negativeButton.setOnClickListener(cancelClickListener)
        deleteButton.setOnClickListener(deleteClickListener)
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater: LayoutInflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_add_instrument_model, null)
        dcInput = view.findViewById(R.id.txtDC)
        dcLabel = view.findViewById(R.id.textView64)
        ccInput = view.findViewById(R.id.txtCC)
        ccLabel = view.findViewById(R.id.textView63)
        nameInput = view.findViewById(R.id.txtName)
        nameLabel = view.findViewById(R.id.textView62)

        val builder = AlertDialog.Builder(requireActivity())
        if (model == null) {
            builder.setTitle("Add GNSS Instrument")
        } else {
            builder.setTitle("Edit GNSS Instrument")
        }
        builder.setView(view)
        // The null listeners are placeholders; the real handlers are attached in bindButtons.
        builder.setPositiveButton("Save", null)
        builder.setNegativeButton("Cancel", null)
        if (model != null) {
            builder.setNeutralButton("Delete", null)
        }
        val dialog = builder.create()
        if (model != null) {
            nameInput!!.setText(model!!.name)
            // Joins the stored commands with newlines for editing, the reverse of the split in
            // onSaveClicked; for example, [a, b] becomes "a\nb".
            var cc = ""
            for (line in model!!.connectCommands) {
                if (cc.isNotEmpty()) {
                    cc += "\n"
                }

                cc += line
            }

            var dc = ""
            for (line in model!!.closeCommands) {
                if (dc.isNotEmpty()) {
                    dc += "\n"
                }

                dc += line
            }

            ccInput!!.setText(cc)
            dcInput!!.setText(dc)
        }

        dialog.setOnShowListener { diListener -> bindButtons(dialog, diListener) }

        return dialog
    }

}
