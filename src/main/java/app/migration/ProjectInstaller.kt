/*
 * Installs project files, map-project archives and templates chosen by URI into app storage. Each
 * public entry point goes through confirmReplace, which checks that the URI's file exists and asks
 * for confirmation when a project of the same name is already installed, then starts an AsyncTask.
 * Every task shows a progress dialog in onPreExecute, works in doInBackground, then dismisses the
 * dialog and shows a Toast in onPostExecute. The project tasks also make the new project current.
 * resolveInside confines extracted archive entries to their target folder, and copyFile is shared
 * with ProjectExporter.
 */
package app.migration

import android.app.ProgressDialog
import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.util.AppDirectories
import np.com.softwel.nwash_cu.App
import np.com.softwel.nwash_cu.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.zip.ZipInputStream

object ProjectInstaller {
    /**
     * A URI without a path returns silently, so the tasks below are only built when uri.path is
     * non-null. The replace check always looks for a ".swm2" file of the same base name, whatever
     * kind of file is being installed.
     */
    private fun confirmReplace(context: Context, uri: Uri, action: () -> Unit) {
        val file = File(uri.path ?: return)

        if (!file.exists()) {
            Toast.makeText(context, "Unable to access project file", Toast.LENGTH_SHORT).show()
            return
        }

        val name = file.nameWithoutExtension
        val installedFile = File(AppDirectories.getProjectsDirectory(), name + ".swm2")

        if (installedFile.exists()) {
            val builder = AlertDialog.Builder(context)

            with(builder) {
                setIcon(R.drawable.ic_warning_black_36dp)
                setTitle("Replace Project")
                setMessage("The project \"$name\" is already installed. Do you wish to replace this project?")
                // The install runs only on Yes; No closes the dialog and nothing happens.
                setPositiveButton("Yes") { _, _ -> action() }
                setNegativeButton("No", null)
                show()
            }
        } else {
            action()
        }
    }

    fun installProject(context: Context, uri: Uri) {
        confirmReplace(context, uri) {
            ProjectInstallTask(context, uri).execute()
        }
    }

    fun installArchive(context: Context, uri: Uri) {
        confirmReplace(context, uri) {
            ArchiveInstallTask(context, uri).execute()
        }
    }

    fun installTemplate(context: Context, uri: Uri) {
        confirmReplace(context, uri) {
            TemplateInstallTask(context, uri).execute()
        }
    }

    private class TemplateInstallTask(
        context: Context,
        uri: Uri
    ) : AsyncTask<Unit, Unit, Boolean>() {

        /**
         * The context is held weakly and read only when the result is reported.
         */
        private val contextRef = WeakReference<Context>(context)
        private val sourceFile = File(uri.path!!)
        private val progress = ProgressDialog(context)

        /**
         * The template is copied under its own file name; FileOutputStream overwrites any existing
         * file with that name.
         */
        override fun doInBackground(vararg p0: Unit?): Boolean {
            val targetFile =
                File(AppDirectories.templatesDirectoryForMode, sourceFile.name)
            return copyFile(sourceFile, targetFile)
        }

        override fun onPreExecute() {
            super.onPreExecute()

            with(progress) {
                setTitle(App.context.getString(R.string.installing_template))
                setMessage(App.context.getString(R.string.please_wait))
                show()
            }
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            progress.dismiss()

            // doInBackground always returns a Boolean, so the non-null assertion holds.
            if (result!!) {
                Toast.makeText(contextRef.get(), R.string.template_installed, Toast.LENGTH_SHORT)
                    .show()
            } else {
                Toast.makeText(
                    contextRef.get(),
                    R.string.template_installation_failed,
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }

    }

    private class ProjectInstallTask(
        context: Context,
        uri: Uri
    ) : AsyncTask<Unit, Unit, Boolean>() {

        private val contextRef = WeakReference<Context>(context)
        private val sourceFile = File(uri.path!!)
        private val progress = ProgressDialog(context)

        override fun doInBackground(vararg p0: Unit?): Boolean {
            // Legacy .renrerel files are migrated into a new project. Any other file is copied into
            // the projects directory unchanged.
            if (sourceFile.extension == "renrerel") {
                try {
                    val projectName = sourceFile.nameWithoutExtension
                    val project = Project(projectName)
                    // If the context has already been collected, the assertion throws inside the
                    // try, and the install reports failure instead of crashing the worker.
                    val database = ProjectDatabase(contextRef.get()!!, sourceFile)
                    val migrator = DatabaseMigrator(project, database)
                    migrator.migrate()
                    return true
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    return false
                }
            } else {
                val targetFile =
                    File(AppDirectories.getProjectsDirectory(), sourceFile.name)
                return copyFile(sourceFile, targetFile)
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()

            with(progress) {
                setTitle(App.context.getString(R.string.installing_project))
                setMessage(App.context.getString(R.string.please_wait))
                show()
            }
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            progress.dismiss()

            if (result!!) {
                // Both branches leave the project named after the source file without its
                // extension, so that name selects it.
                Project.setCurrent(sourceFile.nameWithoutExtension)
                Toast.makeText(contextRef.get(), R.string.project_installed, Toast.LENGTH_SHORT)
                    .show()
            } else {
                Toast.makeText(
                    contextRef.get(), R.string.project_installation_failed,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    }

    private class ArchiveInstallTask(
        context: Context,
        uri: Uri
    ) : AsyncTask<Unit, Unit, Boolean>() {

        private val contextRef = WeakReference<Context>(context)
        private val sourceFile = File(uri.path!!)
        private val progress = ProgressDialog(context)

        override fun doInBackground(vararg p0: Unit?): Boolean {
            // Every entry is extracted below the condition update directory, keeping its path
            // inside the archive.
            val input = ZipInputStream(FileInputStream(sourceFile))
            val buffer = ByteArray(1024)
            var isMapProject = false
            try {
                var entry = input.nextEntry

                while (entry != null) {
                    // Backslash separators are turned into slashes so those paths still resolve to
                    // subfolders.
                    val path = entry.name.replace('\\', '/')

                    // Directory entries only create folders and carry no data to copy.
                    if (entry.isDirectory) {
                        resolveInside(AppDirectories.getConditionUpdateDirectory(), path).mkdirs()
                        entry = input.nextEntry
                        continue
                    }

                    var newPath = path

                    // The database inside the archive is renamed after the archive file. For
                    // example, MapProjects/Old.renrerel in New.zip becomes MapProjects/New.renrerel.
                    // Only the file name at the end of the path is changed; folders are kept.
                    if (path.startsWith("MapProjects") && path.endsWith(".renrerel")) {
                        val oldName = File(
                            AppDirectories.getConditionUpdateDirectory(),
                            path
                        ).nameWithoutExtension
                        val newName = sourceFile.nameWithoutExtension
                        newPath = path.removeSuffix(oldName + ".renrerel") + newName + ".renrerel"
                        isMapProject = true
                    } else if (path.startsWith("Projects") && path.endsWith(".swm2")) {
                        val oldName = File(
                            AppDirectories.getConditionUpdateDirectory(),
                            path
                        ).nameWithoutExtension
                        val newName = sourceFile.nameWithoutExtension
                        newPath = path.removeSuffix(oldName + ".swm2") + newName + ".swm2"
                    }

                    // A path that escapes the directory throws inside the try, so the install
                    // reports failure. Entries already extracted stay on disk.
                    val dest = resolveInside(AppDirectories.getConditionUpdateDirectory(), newPath)
                    // The parent folder must already exist, normally from an earlier directory
                    // entry; otherwise opening the stream throws and the install returns false.
                    val output = FileOutputStream(dest)
                    // The current entry is copied in 1024-byte chunks until read returns -1 at the
                    // end of that entry.
                    var size = input.read(buffer)

                    while (size != -1) {
                        output.write(buffer, 0, size)
                        size = input.read(buffer)
                    }
                    output.close()
                    input.closeEntry()
                    entry = input.nextEntry
                }

                //Do the project install operation here.
                if (isMapProject) {
                    val projectName = sourceFile.nameWithoutExtension
                    val database =
                        ProjectDatabase(
                            contextRef.get()!!,
                            File(
                                AppDirectories.getMapProjectsDirectory(),
                                projectName + ".renrerel"
                            )
                        )
                    val currentProject = Project(name = projectName)
                    val migrator = DatabaseMigrator(currentProject, database)
                    migrator.migrate()
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
                return false
            } finally {
                // The zip stream is closed on success and on failure alike.
                input.close()
            }

            return true
        }

        override fun onPreExecute() {
            super.onPreExecute()

            with(progress) {
                setTitle(App.context.getString(R.string.installing_project))
                setMessage(App.context.getString(R.string.please_wait))
                show()
            }
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            progress.dismiss()

            if (result!!) {
                Project.setCurrent(sourceFile.nameWithoutExtension)
                Toast.makeText(contextRef.get(), R.string.project_installed, Toast.LENGTH_SHORT)
                    .show()
            } else {
                Toast.makeText(
                    contextRef.get(), R.string.project_installation_failed,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    }

    /**
     * Resolves path against base and returns the canonical file, throwing IOException when the
     * result lies outside base. Example: base /data/x with path "../y/f" resolves to /data/y/f and
     * is rejected, while "a/../f" becomes /data/x/f and is accepted.
     */
    private fun resolveInside(base: File, path: String): File {
        val baseDir = base.canonicalFile
        val target = File(baseDir, path).canonicalFile
        // The trailing separator stops a sibling such as /data/xy from passing as inside /data/x;
        // base itself is allowed.
        val prefix = if (baseDir.path.endsWith(File.separator)) baseDir.path else baseDir.path + File.separator
        if (target != baseDir && !target.path.startsWith(prefix)) {
            throw IOException("Archive entry is outside of the target directory: $path")
        }
        return target
    }

    /**
     * Copies source to destination in 1024-byte chunks, overwriting any existing destination. It
     * returns false after printing any exception and true otherwise. ProjectExporter uses it to
     * copy locked raw files into the temp directory.
     */
    fun copyFile(source: File, destination: File): Boolean {
        try {
            val input = FileInputStream(source)
            val output = FileOutputStream(destination)
            val buffer = ByteArray(1024)
            var size = input.read(buffer)

            // The loop ends when read returns 0 or -1.
            while (size > 0) {
                output.write(buffer, 0, size)
                size = input.read(buffer)
            }

            input.close()
            output.close()
        } catch (exception: Exception) {
            exception.printStackTrace()
            return false
        }
        return true
    }
}
