/*
 * Fetches WMS layer info from a URL on a background thread. A progress dialog is shown in
 * onPreExecute and dismissed in onPostExecute, and then the callback gets the result, which may be
 * null.
 */
package app.dialog

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import app.wms.WmsCapabilitiesReader
import app.wms.WmsLayerInfo
import java.lang.ref.WeakReference

class LayerFetchTask(
    context: Context,
    private val url: String,
    lis: (ArrayList<WmsLayerInfo>?) -> Unit
) : AsyncTask<Unit, Unit, ArrayList<WmsLayerInfo>?>() {

    /**
     * Held weakly, so every use goes through get() and is skipped if the dialog is gone.
     */
    private var progressDialogRef = WeakReference<ProgressDialog>(ProgressDialog(context))
    private var resultCallback = lis

    init {
        progressDialogRef.get()?.setTitle("Getting Layers")
        progressDialogRef.get()?.setMessage("Please Wait...")
    }

    override fun doInBackground(vararg params: Unit?) = WmsCapabilitiesReader.fetchLayers(url)

    override fun onPostExecute(result: ArrayList<WmsLayerInfo>?) {
        progressDialogRef.get()?.dismiss()
        resultCallback.invoke(result)
    }

    override fun onPreExecute() {
        progressDialogRef.get()?.show()
    }
}
