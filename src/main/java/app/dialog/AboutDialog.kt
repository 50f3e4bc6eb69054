/*
 * Builds the about dialog: an AlertDialog showing the dialog_about layout with a single Close
 * button, plus a views map that is emptied whenever the fragment's view is destroyed.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import app.migration.Project
import np.com.softwel.nwash_cu.R

class AboutDialog: DialogFragment() {

    val views = mutableMapOf<Int,View>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val b = AlertDialog.Builder(context)
        val inflater = requireActivity().layoutInflater
        // The root is null, so the inflated layout has no parent until setView attaches it to the
        // dialog.
        val contentView = inflater.inflate(R.layout.dialog_about, null, false)

        val name = Project.getCurrentProject()?.templateName()
        val path = Project.getCurrentProject()?.templatePath()

        if (!name.isNullOrEmpty()){
            val txt = "Using Template $name".apply {
                path.isNullOrEmpty()
            }


        }

        b.apply {
            setView(contentView)
            // Passing null as the listener leaves the Close button with the dialog's default
            // behaviour of dismissing on click.
            setPositiveButton("Close",null)
        }

        return b.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    fun clearViews() {
        views.clear()
    }

}
