/*
 * Offers a non-cancelable choice between reopening the previous project and picking another one
 * through OpenProjectDialog, with the previous project's name from CrashHandler shown in the first
 * button's label. The second path leaves this dialog open and dismisses it only when the chooser
 * itself is dismissed. Every dismissal ends in onDismiss, which finishes the host activity if
 * Project still has no current project, so the activity is never left running without one.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.fragment.app.DialogFragment
import app.util.CrashHandler
import app.migration.Project
import np.com.softwel.nwash_cu.R

class OpenProjectDialog2 : DialogFragment() {
    //Members
    lateinit var btnOpenPrevious: Button
    lateinit var btnOpenOther: Button
    private fun onOpenPreviousClicked(dialog: AlertDialog, view: View) {
        Project.openPreviousProject()
        dialog.dismiss()
    }

    /**
     * The chooser's dismiss callback closes this dialog as well, so the onDismiss project check
     * runs only after the user has picked a project or backed out of the chooser.
     */
    private fun onOpenOtherClicked(owner: OpenProjectDialog2, dialog: AlertDialog, view: View) {
        val projectChoiceDialog = OpenProjectDialog()
        projectChoiceDialog.onDismissAction = { dialog.dismiss()}
        projectChoiceDialog.show(owner.requireActivity().supportFragmentManager, null)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)
        val rootView = requireActivity().layoutInflater.inflate(R.layout.dialog_open_project_option, null, false)

        btnOpenPrevious = rootView.findViewById(R.id.btnOpenPrevious)
        btnOpenOther = rootView.findViewById(R.id.btnOpenOther)

        builder.setTitle(R.string.app_name)
        builder.setIcon(R.mipmap.ic_launcher)
        builder.setView(rootView)
        // Back press and outside touches are both blocked, so only the two buttons can close the
        // dialog.
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        btnOpenPrevious.text = requireContext().getString(R.string.open_previous_project, CrashHandler.previousProjectName())
        btnOpenPrevious.setOnClickListener{view->
            onOpenPreviousClicked(dialog, view)
            }
        btnOpenOther.setOnClickListener{view->
            onOpenOtherClicked(this, dialog, view)
        }

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        if (Project.currentProject() == null) {
            activity?.finish()
        }
        super.onDismiss(dialog)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


}
