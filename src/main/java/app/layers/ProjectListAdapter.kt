/*
 * Lists project names as rows, highlights the currently selected project, and gives each row a
 * settings button whose popup menu offers rename, delete and import. The names are fetched from
 * Project once, when the adapter is built. Menu choices are forwarded to callback lambdas that the
 * owner registers through the three setters, and each callback receives the row's project name.
 */
package app.layers

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.migration.Project
import np.com.softwel.nwash_cu.R

class ProjectListAdapter(ctx: Context) : BaseAdapter() {
    private val context = ctx
    /**
     * Fetched once at construction; getCount and getView both index into this same list.
     */
    private val projects = Project.getProjectNames()
    private var onDeleteListener: ((String) -> Unit)? = null
    private var onRenameListener: ((String) -> Unit)? = null
    private var onImportListener: ((String) -> Unit)? = null

    override fun getCount(): Int {
        return projects.size
    }

    override fun getItem(position: Int): Any {
        return projects[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, v: View?, parent: ViewGroup?): View {
        var view = v
        if (view == null) {
            val inflater = parent?.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.row_item_project, parent, false)
        }

        val lblProjectName = view.findViewById<TextView>(R.id.lblProjectName)
        val btnProjectSettings = view.findViewById<ImageButton>(R.id.btnProjectSettings)
        val projectContainer = view.findViewById<ConstraintLayout>(R.id.projectContainer)
        val name = projects[position]

        // The listener is set again on every bind, so a recycled row opens the menu for its
        // current name rather than the name it was first built for.
        btnProjectSettings.setOnClickListener { view -> showPopupMenu(btnProjectSettings, name, view) }
        lblProjectName.text = name

        // Looked up on each bind. When no project is selected, every row stays transparent because
        // name is never equal to null.
        val selProj = Project.getSelectedProject()

        if (name == selProj?.name) {
            projectContainer.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.fragment_bg_selected
                )
            )
        } else {
            projectContainer.setBackgroundColor(Color.TRANSPARENT)
        }

        return view
    }

    private fun showPopupMenu(btn: ImageButton, name: String, view: View) {
        val popupMenu = PopupMenu(context, btn)
        popupMenu.menuInflater.inflate(R.menu.project_menu, popupMenu.menu)

        popupMenu.setOnMenuItemClickListener { item ->
            onMenuItemClick(name, item)
        }

        popupMenu.show()
    }

    private fun onMenuItemClick(
        name: String, item: MenuItem
    ): Boolean {
        // Each action calls the matching callback only if one is set; with no callback set, the
        // choice does nothing.
        when (item.itemId) {
            R.id.action_rename_project -> {
                onRenameListener?.invoke(name)
            }

            R.id.action_delete_project -> {
                onDeleteListener?.invoke(name)
            }

            R.id.action_import_project -> {
                onImportListener?.invoke(name)
            }
        }
        // Returns true for every item, including ids not matched above, which marks the click as
        // handled.
        return true
    }

    /**
     * Passing null removes the callback.
     */
    fun setOnDeleteListener(listener: ((String) -> Unit)?) {
        onDeleteListener = listener
    }

    fun setOnImportListener(listener: ((String) -> Unit)?) {
        onImportListener = listener
    }

    fun setOnRenameListener(listener: ((String) -> Unit)?) {
        onRenameListener = listener
    }
}
