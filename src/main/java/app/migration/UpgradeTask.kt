/*
 * Migrates legacy project databases in a background AsyncTask, with a progress dialog shown before
 * and dismissed after. The set of existing project names is read once before the loop, and each
 * legacy project is handled in its own try block, so one failure does not stop the others. On
 * failure both databases are closed and the partly written .swm2 file is deleted. The task reports
 * true whatever happens.
 */
package app.migration

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import app.util.AppDirectories
import java.io.File
import java.lang.ref.WeakReference

/**
 * Converts each legacy .renrerel project that has no project of the same name yet. It then calls
 * onComplete on the UI thread.
 */
class UpgradeTask(
    c: Context,
    private var onComplete: () -> Unit
) : AsyncTask<Void, Void, Boolean>() {

    private var dialog: ProgressDialog? = null

    private val contextRef = WeakReference(c)

    override fun doInBackground(vararg params: Void?): Boolean {

        val legacyProjects = ProjectDatabase.listProjectNames()
        val existingSwm = Project.getProjectNames()

        for (project in legacyProjects) {

            // A legacy project whose name already exists as a project is left untouched, including
            // its .renrerel file.
            if (project in existingSwm) continue

            var src: ProjectDatabase? = null
            var dst: Project? = null

            try {

                src = ProjectDatabase(
                    contextRef.get()!!,
                    File(AppDirectories.getMapProjectsDirectory(), "$project.renrerel")
                )

                dst = Project(project)

                val migrator = DatabaseMigrator(dst, src)
                migrator.migrate()

                // Renaming the source to .renrerel-backup stops it from being picked up again. This
                // runs only after migrate() returned without throwing.
                File(
                    AppDirectories.getMapProjectsDirectory(),
                    "$project.renrerel"
                )
                    .renameTo(
                        File(
                            AppDirectories.getMapProjectsDirectory(),
                            "$project.renrerel-backup"
                        )
                    )

                try {

                    // File.delete returns false rather than throwing when the journal is absent,
                    // so this catch only handles other errors, such as a security exception.
                    File(
                        AppDirectories.getMapProjectsDirectory(),
                        "$project.renrerel-journal"
                    ).delete()

                } catch (ex: Exception) {

                    ex.printStackTrace()

                }

            } catch (ex: Exception) {

                ex.printStackTrace()

                dst?.close()
                src?.close()

                // remove the partially migrated project file
                File(
                    AppDirectories.getProjectsDirectory(),
                    "${dst?.getName()}.swm2"
                ).delete()

            }

        }

        return true
    }

    override fun onPostExecute(result: Boolean?) {

        dialog?.dismiss()

        onComplete.invoke()

    }

    override fun onPreExecute() {

        // The dialog is indeterminate; if the context has been collected, get() returns null and
        // the !! throws.
        dialog = ProgressDialog.show(
            contextRef.get()!!,
            "Upgrading Projects",
            "Please Wait",
            true
        )

    }

}
