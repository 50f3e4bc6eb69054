/*
 * A DialogFragment that lets the user start work in one of three ways: tap a project name from
 * Project.projectNames(), open the previous project named by CrashHandler.lastProjectName(), or
 * create a new project. The button listeners are attached in the show listener and replace the
 * default ones, so a button click closes the dialog only when its handler calls dismiss. Each of
 * the three handlers sets projectChosen before dismissing. onDismiss reads projectChosen and runs
 * onDismissAction only when it is set, so closing the dialog any other way skips that callback.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.fragment.app.DialogFragment

import app.gnss.recording.ProjectAttributeFragment
import app.migration.Project
import app.util.CrashHandler

import np.com.softwel.nwash_cu.MapsActivity
import np.com.softwel.nwash_cu.R

/**
 * A dialog for starting a project either by opening an existing one or opening a new one.
 * */
class OpenProjectDialog : DialogFragment() {

    lateinit var lstProjects: ListView
    /**
     * Callback supplied by the caller; onDismiss runs it only after a project has been chosen, and
     * by default it does nothing.
     */
    var onDismissAction: () -> Unit = {}
    /**
     * Stays false unless one of the three choice handlers sets it, which each does just before
     * dismissing.
     */
    var projectChosen: Boolean = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.open_project)
        val view =
            requireActivity().layoutInflater.inflate(R.layout.dialog_open_project, null, false)
        lstProjects = view.findViewById(R.id.lstProjects)
        lstProjects.adapter =
            ArrayAdapter(
                requireContext(),
                android.R.layout.simple_list_item_1,
                Project.projectNames()
            )
        builder.setView(view)
        builder.setNegativeButton(R.string.new_project, null)
        // The positive button's label is formatted with this name, so the user sees which project
        // "open previous" will load.
        val previousProjectName = CrashHandler.lastProjectName()
        builder.setPositiveButton(
            requireContext().getString(
                R.string.open_previous_project,
                previousProjectName
            ), null
        )

        val dialog = builder.create()
        // getButton returns the buttons only once the dialog is shown, which is why binding
        // happens here and not right after create().
        dialog.setOnShowListener { dialogInterface ->
            bindButtons(dialog, this, dialogInterface)
        }
        lstProjects.setOnItemClickListener { adapterView, view, i, l ->
            onProjectItemClicked(dialog, adapterView, view, i, l)
        }
        return dialog
    }

    private fun onProjectItemClicked(
        dialog: AlertDialog,
        adapterView: AdapterView<*>,
        view: View,
        i: Int,
        l: Long
    ) {
        val adapter = lstProjects.adapter
        // The adapter was built from Project.projectNames(), so the item at the tapped position is
        // that project's name.
        val item = adapter.getItem(i) as String
        Project.openProject(item)
        projectChosen = true
        dialog.dismiss()
    }

    private fun bindButtons(
        dialog: AlertDialog,
        frag: OpenProjectDialog,
        dialogInterface: DialogInterface
    ) {
        val btnNew = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        val btnPrevious = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        btnNew.setOnClickListener { view -> onNewProjectClicked(frag, dialog, view) }
        btnPrevious.setOnClickListener { view ->
            onOpenPreviousClicked(frag, dialog, view)
        }
    }

    private fun onOpenPreviousClicked(frag: OpenProjectDialog, dlg: AlertDialog, view: View) {
        Project.openPreviousProject()
        frag.projectChosen = true
        dlg.dismiss()
    }


    private fun onNewProjectClicked(frag: OpenProjectDialog, dlg: AlertDialog, view: View) {
        // Marking the choice, dismissing and showing ProjectAttributeFragment all wait for the
        // completion lambda; until it runs, the dialog stays open.
        Project.createNewProject(frag.activity as MapsActivity, false) {
            frag.projectChosen = true
            dlg.dismiss()
            (frag.activity as MapsActivity).showFragment(ProjectAttributeFragment())
        }
    }

    /**
     * onDismissAction runs before the framework's own dismiss handling, and only when a choice set
     * projectChosen.
     */
    override fun onDismiss(dialog: DialogInterface) {
        if (projectChosen) onDismissAction()
        super.onDismiss(dialog)
    }
}
