package app.util

import android.app.Activity
import android.app.ProgressDialog
import android.os.AsyncTask
import java.io.File
import java.lang.ref.WeakReference

/**
 * Moves the data left in an older data folder (rootDir, e.g. the app's external files folder with
 * its "Projects" folder) into the ConditionUpdate folder. Files already present there are kept;
 * the moved originals are removed so the move runs once. onFinished runs on the UI thread.
 */
class DataMigrationTask(
    private val rootDir: File,
    private val activity: WeakReference<Activity>,
    private val showProgress: Boolean
) : AsyncTask<Void, Void, Boolean>() {

    /**
     * Runs from onPostExecute whatever the result.
     */
    var onFinished: () -> Unit = {}

    private var dialog: ProgressDialog? = null

    override fun onPreExecute() {
        val ac = activity.get()
        // No dialog is shown when the activity is already gone.
        if (showProgress && ac != null) {
            dialog = ProgressDialog.show(ac, "Moving Data", "Please Wait", true)
        }
    }

    override fun doInBackground(vararg params: Void?): Boolean {
        val target = AppDirectories.conditionUpdateDirectory
        val targetPath = target.canonicalPath
        var ok = true
        // A missing rootDir moves nothing and reports success.
        for (child in rootDir.listFiles() ?: emptyArray()) {
            // The new folder may itself lie under the old one.
            val childPath = child.canonicalPath
            // For example, target /r/ConditionUpdate skips the child /r/ConditionUpdate but not
            // /r/Condition.
            if (targetPath == childPath || targetPath.startsWith(childPath + File.separator)) continue
            // move is called before && so that one failure does not stop the rest.
            ok = move(child, File(target, child.name)) && ok
        }
        return ok
    }

    private fun move(source: File, destination: File): Boolean {
        if (source.isDirectory) {
            destination.mkdirs()
            var ok = true
            for (child in source.listFiles() ?: emptyArray()) {
                ok = move(child, File(destination, child.name)) && ok
            }
            // A folder is deleted only when empty, so one with files left behind stays.
            source.delete()
            return ok
        }
        // An existing destination wins, and the source file stays where it is.
        if (destination.exists()) return true
        // A rename fails across storage volumes; the file is then copied and the original deleted.
        if (source.renameTo(destination)) return true
        return try {
            source.copyTo(destination)
            source.delete()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            // A partial copy is removed so a later run retries it.
            destination.delete()
            false
        }
    }

    override fun onPostExecute(result: Boolean?) {
        dialog?.dismiss()
        onFinished()
    }
}
