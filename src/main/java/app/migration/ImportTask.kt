/*
 * Runs ProjectImporter on a background thread while a progress dialog is shown, then reloads the
 * map session's layers on the UI thread.
 */
package app.migration

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import app.util.mapSession
import java.lang.ref.WeakReference

class ImportTask(
    ctx: Context,
    sourceProjectName: String
) : AsyncTask<Unit, Unit, Unit>() {

    private val contextRef = WeakReference(ctx)

    /**
     * Set in onPreExecute, which runs before onPostExecute reads it, so it is initialised by then.
     */
    lateinit var dlg: ProgressDialog

    private val importer =
        ProjectImporter(sourceProjectName)

    override fun doInBackground(vararg params: Unit) {
        importer.run()
    }

    override fun onPreExecute() {

        val ctx = contextRef.get()!!

        dlg = ProgressDialog(ctx)

        dlg.setTitle("Importing Project")
        dlg.setMessage("Please Wait...")

        dlg.show()
    }

    override fun onPostExecute(result: Unit?) {

        dlg.dismiss()

        mapSession!!.reloadLayers()

    }
}
