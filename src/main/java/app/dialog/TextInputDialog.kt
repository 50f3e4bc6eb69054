/*
 * Shows a prompt with one text field, configured entirely through the arguments bundle that create
 * fills in. onCreateDialog reads that bundle to set the title, label, hint, initial text and
 * button captions. onStart attaches click handlers, so a button closes the dialog only when its
 * validator accepts the current text. onDismiss runs dismissAction before the fragment's own
 * dismissal.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import np.com.softwel.nwash_cu.R

class TextInputDialog : DialogFragment() {
    private var input: EditText? = null
    /**
     * Renames the setter for the JVM so it does not clash with the setPositiveValidator function,
     * which has the same signature.
     */
    @set:JvmName("assignPositiveValidator")
    var positiveValidator: (String) -> Boolean = { true }
    private var negativeValidator: (String) -> Boolean = { true }
    private var dismissAction: () -> Unit = { }

    /**
     * Throws if no arguments were set, so instances must come from create.
     */
    val args: Bundle
        get() {
            return requireArguments()
        }

    private fun putArguments(
        title: String,
        message: String,
        hint: String,
        positive_button: String,
        negative_button: String?,
        cancelable: Boolean,
        cancel_on_touch: Boolean,
        text: String
    ) {
        // Keys here must match the strings read in onCreateDialog and onStart.
        arguments = Bundle().apply {
            putString("title", title)
            putString("message", message)
            putString("hint", hint)
            putString("positive_button", positive_button)
            putString("negative_button", negative_button)
            putBoolean("cancelable", cancelable)
            putBoolean("cancel_on_touch", cancel_on_touch)
            putString("text", text)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context).apply {
            setTitle(requireArguments().getString("title"))

            /* Inflate the view's contents and add it to the dialog builder */
            val view = requireActivity().layoutInflater.inflate(R.layout.dialog_text_input, null, false)
            input = view.findViewById(R.id.input)
            // The label keeps its layout text unless a non-empty message is given.
            if (args.getString("message") != "") {
                view.findViewById<TextView>(R.id.label).text = args.getString("message")
            }

            view.findViewById<TextInputLayout>(R.id.inputLayout).hint = args.getString("hint")
            input?.setText(args.getString("text"))

            setView(view)
            // The null listener is replaced in onStart, so a click runs the validator instead of
            // closing the dialog directly.
            setPositiveButton(args.getString("positive_button"), null)
            // A null caption leaves the dialog with no negative button.
            if (args.getString("negative_button") != null) {
                setNegativeButton(args.getString("negative_button"), null)
            }
        }

        val dialog = builder.create()
        return dialog
    }

    fun setPositiveValidator(validator: (String) -> Boolean) {
        positiveValidator = validator
    }

    /**
     * Runs the action before the base class finishes dismissing the fragment.
     */
    override fun onDismiss(dialog: DialogInterface) {
        dismissAction()
        super.onDismiss(dialog)
    }

    override fun onStart() {
        super.onStart()
        // dialog is null when the fragment is not shown as a dialog, and then no buttons are
        // wired.
        if (dialog != null) {
            dialog!!.setCanceledOnTouchOutside(args.getBoolean("cancel_on_touch"))
            // The cast matches the builder, which is android.app.AlertDialog, not the AppCompat
            // one.
            val ad = dialog!! as AlertDialog
            val positiveButton = ad.getButton(DialogInterface.BUTTON_POSITIVE)
            val negativeButton = ad.getButton(DialogInterface.BUTTON_NEGATIVE)

            positiveButton.setOnClickListener { onPositiveClick(this, ad, it) }
            // With no negative button, getButton may return null, so no listener is set.
            negativeButton?.setOnClickListener { onNegativeClick(this, ad, it) }
        }
    }

    companion object factory {
        fun create(
            title: String,
            message: String,
            hint: String,
            positive_button: String,
            negative_button: String?,
            cancelable: Boolean,
            cancel_on_touch: Boolean,
            text: String = ""
        ): TextInputDialog {
            val frag = TextInputDialog()
            frag.putArguments(title, message, hint, positive_button, negative_button, cancelable, cancel_on_touch, text)
            // Set on the fragment itself, which governs whether back presses or outside taps
            // cancel it.
            frag.isCancelable = cancelable
            return frag
        }

        /**
         * The lambda is invoked at once; if the validator returns false, the dialog stays open
         * with the text unchanged.
         */
        private fun onPositiveClick(owner: TextInputDialog, dlg: AlertDialog, view: View) = {
            if (owner.positiveValidator(owner.input?.text.toString())) {
                dlg.dismiss()
            }
        }()

        /**
         * Works like onPositiveClick but uses negativeValidator, which accepts any text by
         * default.
         */
        private fun onNegativeClick(owner: TextInputDialog, dlg: AlertDialog, view: View) = {
            if (owner.negativeValidator(owner.input?.text.toString())) {
                dlg.dismiss()
            }
        }()
    }
}
