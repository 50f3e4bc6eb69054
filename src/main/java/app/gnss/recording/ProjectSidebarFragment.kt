/*
 * Lists the saved projects in a sidebar and routes the user's open, create, rename, delete and
 * import actions to Project and the export services. refreshProjectList rebuilds the
 * ProjectListAdapter held in the adapter field and wires its row callbacks, so it runs after the
 * view exists and again after each change to the project files. Opening another project or
 * renaming is refused while any exporter reports work in progress, and deleting or importing is
 * refused for the active project. Before a project is switched or the active one renamed, the
 * current project's database is closed.
 */
package app.gnss.recording

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import app.dialog.ConfirmDialogFragment
import app.dialog.TextInputDialog
import app.layers.ProjectListAdapter
import app.migration.ImportTask
import app.migration.Project
import app.migration.ProjectExporter
import app.util.AppDirectories
import app.util.ViewIds
import app.util.mapSession
import app.util.showFragmentToastMessage
import java.io.File
import java.io.IOException
import np.com.softwel.nwash_cu.MapsActivity
import np.com.softwel.nwash_cu.R
import np.com.softwel.nwash_cu.exports.kml.KmzExportService
import np.com.softwel.nwash_cu.exports.shapefile.ShapeFileExportService

/**
 * Sidebar fragment for managing projects.
 *
 * Shows the list of existing projects and lets the user create new ones,
 * open, rename, import, or delete them.
 */
class ProjectSidebarFragment : SidebarFragment() {

    /**
     * Replaced by each refreshProjectList call; it is first set in onViewCreated, before any row
     * click can read it.
     */
    lateinit var adapter: ProjectListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_project_sidebar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageButton>(ViewIds.btnClose).setOnClickListener { onCloseClick(it) }
        // In this layout the maximize button starts a new project rather than resizing the
        // sidebar.
        requireView().findViewById<ImageButton>(ViewIds.btnMaximize).setOnClickListener { onNewProjectClick(it) }
        requireView().findViewById<ListView>(ViewIds.lvProjects).setOnItemClickListener { parent, view, position, id ->
            onProjectItemClick(parent, view, position, id)
        }

        // Fills the list once the buttons are wired; this call also initializes adapter.
        refreshProjectList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onCloseClick(view: View) {
        listener?.onPrimaryAction()
    }

    private fun onNewProjectClick(view: View) {
        // After Project.confirmAndRun runs the block, the list is rebuilt to include the new
        // project and the sidebar switches to its attribute form.
        Project.confirmAndRun(activity as MapsActivity, createDefaultLayer = false) {
            refreshProjectList()
            (activity as MapsActivity).showSidebarFragment(ProjectAttributeFragment())
        }
    }

    private fun onProjectItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // Switching is blocked while the project exporter, the KMZ service or the shapefile
        // service reports an export in progress, so the open project's database is not closed
        // during one.
        if (ProjectExporter.isExporting() || KmzExportService.isExporting() || ShapeFileExportService.isExporting()) {
            Toast.makeText(context, "Project is being exported. Please wait...", Toast.LENGTH_SHORT).show()
        } else {
            // The camera is saved and the current database closed before the chosen project is
            // opened.
            mapSession?.saveCamera()
            
            val currentProject = Project.currentProject();
            if (currentProject != null) {
                currentProject.database()?.close()
            }

            val projectName = adapter.getItem(position)
            Project.openProject(projectName.toString())
            // Redraws the rows against the newly opened project.
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * The check is by exact name, so deleting the active project is refused with a toast before
     * any dialog appears.
     */
    fun confirmDeleteProject(projectName: String) {
        val currentProject = Project.currentProject();
        if (projectName == currentProject?.projectName()) {
            showFragmentToastMessage(this, "Cannot delete the active project!")
            return
        }
        val title = getString(R.string.delete_project)
        val message = getString(R.string.delete_project_message, projectName)
        val dialog = ConfirmDialogFragment.createWithText(
            title,
            message,
            getString(R.string.yes),
            getString(R.string.no),
            useHtml = true,
        )
        // Both handlers return true; only the positive one deletes the project and rebuilds the
        // list.
        dialog.setPositiveEnabled {
            Project.deleteProject(projectName)
            refreshProjectList()
            true
        }
        dialog.setNegativeEnabled {
            true
        }
        dialog.show(requireActivity().supportFragmentManager, "")
    }

    /**
     * Runs ImportTask only for a project that is not active, rejecting the active one the same way
     * delete does.
     */
    fun importProject(projectName: String) {
        val currentProject = Project.currentProject()
        if (projectName == currentProject?.projectName()) {
            showFragmentToastMessage(this, "Cannot import the active project!")
            return
        }
        val task = ImportTask(requireActivity(), projectName)
        task.execute()
    }

    fun renameProject(projectName: String) {
        if (ProjectExporter.isExporting() || KmzExportService.isExporting() || ShapeFileExportService.isExporting()) {
            Toast.makeText(context, "Project is being exported. Please wait...", Toast.LENGTH_SHORT).show()
        } else {
            val dialog = TextInputDialog.create(
                title = "Rename Project",
                message = "Enter new project name",
                hint = "Project Name",
                positive_button = "Rename",
                negative_button = "Cancel",
                cancelable = true,
                cancel_on_touch = false,
                text = projectName,
            )
            dialog.setPositiveValidator { text ->
                val names = Project.listProjects().map {
                    it.lowercase()
                }
                // The trimmed text plus the .swm2 extension is the target file name, for example
                // "Site 2" gives "Site 2.swm2".
                val filename = "${text.trim()}.swm2"
                if (text.isBlank()) { // if project name is empty
                    Toast.makeText(context, "Invalid file name!", Toast.LENGTH_SHORT).show()
                    return@setPositiveValidator false
                }
                else if (text.trim().lowercase() in names) { // if a project already exists with that name
                    Toast.makeText(context, "Invalid file name!", Toast.LENGTH_SHORT).show()
                    return@setPositiveValidator false
                }
                else if (!canCreateProjectFile(filename)) { // if the filename is somehow invalid
                    Toast.makeText(context, "Invalid file name!", Toast.LENGTH_SHORT).show()
                    return@setPositiveValidator false
                }

                // This is null when no project is open.
                val currentProject = Project.currentProject()

                // close the database of the project about to be renamed
                var isActive = false
                // The active project's database is closed before its file is renamed, and the
                // renamed project is reopened only after the rename.
                if (projectName == currentProject?.projectName()) {
                    Project.currentProject()!!.database().close()
                    isActive = true
                }

                // rename the project file
                val file = File(AppDirectories.projectsDirectory, projectName + ".swm2")
                file.renameTo(File(AppDirectories.projectsDirectory, filename))

                // open the renamed project file if it was previously active
                if (isActive) {
                    // Reopened by the trimmed name, which matches the new file name without its
                    // extension.
                    Project.openProject(text.trim())
                }

                Toast.makeText(context, "Project renamed!", Toast.LENGTH_SHORT).show()
                // The list is rebuilt so the row shows the new name.
                refreshProjectList()
                adapter.notifyDataSetChanged()
                true
            }
            dialog.show(parentFragmentManager, "")
        }
    }

    /**
     * A new adapter is made on every call; when there are no projects the list is hidden, the
     * empty message shows, and the new adapter is neither attached nor given callbacks.
     */
    fun refreshProjectList() {
        adapter = ProjectListAdapter(requireContext())

        val projects = Project.listProjects()
        if (projects.isEmpty()) {
            requireView().findViewById<TextView>(ViewIds.tvNoProjects).visibility = View.VISIBLE
            requireView().findViewById<ListView>(ViewIds.lvProjects).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(ViewIds.tvNoProjects).visibility = View.GONE

            val listView = requireView().findViewById<ListView>(ViewIds.lvProjects)
            listView.visibility = View.VISIBLE
            listView.adapter = adapter

            // Row callbacks route back into this fragment's delete, rename and import handlers.
            adapter.setOnDeleteListener { projectName ->
                confirmDeleteProject(projectName)
            }
            adapter.setOnRenameListener { projectName ->
                renameProject(projectName)
            }
            adapter.setOnImportListener { projectName ->
                importProject(projectName)
            }
        }
    }
    
    /**
     * Creates the file for real, compares its canonical name with the requested one, then deletes
     * it; returns false for null or empty input, for an existing file (createNewFile returns
     * false) or on IOException. If a name with a separator such as "a/b.swm2" does create a file,
     * its canonical name "b.swm2" differs from the input, so the result is false.
     */
    fun canCreateProjectFile(file: String?): Boolean{
        if(file == null || file.isEmpty()) return false
        val projectFile = File(AppDirectories.projectsDirectory, file);
        try {
            if(projectFile.createNewFile()){
                val flag = projectFile.getCanonicalFile().getName()== file;
                projectFile.delete()
                return flag
            }
        } catch (e : IOException) {}
        return false
    }
}
