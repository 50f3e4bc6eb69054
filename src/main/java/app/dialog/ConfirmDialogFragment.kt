/*
 * Shows an AlertDialog whose title, message, button labels and cancel flag are written into the
 * arguments bundle by the companion factories and read back by onCreateDialog under the same keys.
 * Once the dialog is shown, both buttons get new click handlers that dismiss only when
 * positiveEnabled or negativeEnabled returns true. The predicates default to returning true and
 * can be replaced through the setters.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import android.view.View
import androidx.fragment.app.DialogFragment
import np.com.softwel.nwash_cu.App

/**
 * Confirmation dialog whose buttons dismiss it only when their callback returns true.
 */
class ConfirmDialogFragment : DialogFragment() {

    /**
     * JvmName renames the generated setter so it does not clash on the JVM with the
     * setPositiveEnabled(callback) function below. Returning false keeps the dialog open when the
     * positive button is pressed.
     */
    @set:JvmName("assignPositiveEnabled")
    var positiveEnabled: () -> Boolean = { true }
    /**
     * Same check for the negative button, changed only through setNegativeEnabled.
     */
    private var negativeEnabled: () -> Boolean = { true }

    /**
     * Replaces the whole arguments bundle, so extra keys such as UseHtml must be added after this
     * call, as createWithText does.
     */
    private fun putArguments(
        title: String,
        message: String,
        positive_button: String,
        negative_button: String?,
        cancelable: Boolean
    ) {
        arguments = Bundle().apply {
            putString("Title", title)
            putString("Message", message)
            putString("PositiveButton", positive_button)
            putString("NegativeButton", negative_button)
            putBoolean("Cancelable", cancelable)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)
        // The arguments must have been set by one of the factories; otherwise this throws.
        val args = arguments!!
        builder.setTitle(args.getString("Title"))
        // The create factory never stores UseHtml, and getBoolean then returns false, so that path
        // always shows plain text.
        builder.setMessage(if (args.getBoolean("UseHtml")) Html.fromHtml(args.getString("Message")) else args.getString("Message"))
        // The listeners are null here; the real handlers are attached in bindButtons once the
        // dialog is shown.
        builder.setPositiveButton(args.getString("PositiveButton"), null)
        builder.setNegativeButton(args.getString("NegativeButton"), null)
        // This only turns cancelling off; otherwise the builder's default stays in place.
        if (!args.getBoolean("Cancelable")) {
            builder.setCancelable(false)
        }

        return builder.create().apply {
            // getButton returns the buttons only after the dialog is shown, so the wiring waits
            // for the show event.
            setOnShowListener { di -> bindButtons(this, di) }
        }
    }

    /** Overrides button click after the dialog is shown so we can validate before dismissal. */
    private fun bindButtons(dialog: AlertDialog, di: DialogInterface) {
        val positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val negetive = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)

        positive.setOnClickListener { onPositiveClick(dialog, it) }
        negetive.setOnClickListener { onNegativeClick(dialog, it) }
    }

    /**
     * For example, when positiveEnabled returns false, a press leaves the dialog open, and each
     * later press asks the predicate again.
     */
    private fun onPositiveClick(dialog: AlertDialog, view: View) {
        if (positiveEnabled())
            dialog.dismiss()
    }

    private fun onNegativeClick(dialog: AlertDialog, view: View) {
        if (negativeEnabled())
            dialog.dismiss()
    }

    fun setNegativeEnabled(callback: () -> Boolean) {
        this.negativeEnabled = callback
    }

    fun setPositiveEnabled(callback: () -> Boolean) {
        this.positiveEnabled = callback
    }

    companion object factory {
        /**
         * Same as [createWithText] but loads display strings from string resources.
         * The last two parameters match [createWithText] order ([negative_button], then [cancelable]).
         */
        fun create(
            title: Int,
            message: Int,
            positive_button: Int,
            negative_button: Int? = null,
            cancelable: Boolean = true
        ): ConfirmDialogFragment {
            // A null negative_button is stored as an empty label, not as null.
            return ConfirmDialogFragment().also { fragment: ConfirmDialogFragment ->
                val negativeText = if (negative_button == null) "" else App.AppContext.getString(negative_button)
                fragment.putArguments(
                    App.AppContext.getString(title),
                    App.AppContext.getString(message),
                    App.AppContext.getString(positive_button),
                    negativeText,
                    cancelable
                )
            }
        }

        fun createWithText(
            title: String,
            message: String,
            positive_button: String,
            negative_button: String? = null,
            cancelable: Boolean = true,
            useHtml: Boolean = false
        ): ConfirmDialogFragment {
            return ConfirmDialogFragment().also { fragment: ConfirmDialogFragment ->
                fragment.putArguments(
                    title,
                    message,
                    positive_button,
                    negative_button,
                    cancelable
                )
                // Set after putArguments because that call replaces the bundle.
                fragment.arguments!!.putBoolean("UseHtml", useHtml)
            }
        }
    }
}
