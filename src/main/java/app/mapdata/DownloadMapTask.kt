/*
 * Downloads a map file over HTTP and opens it. onPreExecute shows a progress dialog on the UI
 * thread. doInBackground fetches the URL with the saved bearer token and streams the body into the
 * projects directory as fileName plus .swm2. onPostExecute passes the Boolean outcome to
 * showResult. responseCode is written in the background step and read afterwards on the UI thread
 * to choose the failure message.
 */
package app.mapdata

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.widget.Toast
import app.util.AppDirectories
import np.com.softwel.nwash_cu.App
import np.com.softwel.nwash_cu.MapsActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class DownloadMapTask(
        private val context: WeakReference<Context>,
        private val url: String,
        private val fileName: String
) : AsyncTask<String, Void, Boolean>() {

    private var progressDialog: ProgressDialog? = null
    /**
     * Stays 0 if the call throws before any response arrives, so only an actual 401 reply selects
     * the login message.
     */
    private var responseCode = 0

    override fun doInBackground(vararg voids: String): Boolean {

        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null

        val request: Request
        try {

            // Each limit is 600 seconds, so a stalled connection can hold the task up to ten
            // minutes per phase before it fails.
            val client = OkHttpClient.Builder()
                    .connectTimeout(600, TimeUnit.SECONDS)
                    .readTimeout(600, TimeUnit.SECONDS)
                    .writeTimeout(600, TimeUnit.SECONDS)
                    .build()

            request = Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + AuthRepository.getToken())
                    .addHeader("Content-Type", "application/json")
                    .build()

            val response = client.newCall(request).execute()
            responseCode = response.code
            // Any non-2xx status returns false, and responseCode is already stored for showResult.
            if (!response.isSuccessful) {
                return false
            }
            inputStream = response.body?.byteStream()

            if (inputStream == null)
                return false

            val file = File(AppDirectories.getProjectsDirectory(), "$fileName.swm2")
            outputStream = FileOutputStream(file)

            val buffer = ByteArray(4096)
            var s: Int
            // Copies in 4096-byte chunks until read returns -1 at end of stream, writing only the
            // s bytes read each time.
            while (inputStream.read(buffer).also { s = it } != -1) {
                outputStream.write(buffer, 0, s)
            }
            outputStream.close()

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            // Runs on every exit path, including the early returns, and swallows close errors so
            // they cannot replace the return value.
            try {
                if (inputStream != null) inputStream!!.close()
                if (outputStream != null) outputStream!!.close()
            } catch (e: IOException) {
            }

        }

    }

    fun showResult(success: Boolean) {
        // Dismisses before checking the context, so the dialog closes even if the screen is gone;
        // it throws if onPreExecute never ran.
        progressDialog!!.dismiss()
        val ctx = context.get() ?: return

        if (!success) {
            if (responseCode == 401)
                Toast.makeText(context.get(), "User not Logged In.", Toast.LENGTH_SHORT).show()
            else
                Toast.makeText(context.get(), "Download Failed", Toast.LENGTH_SHORT).show()

            return
        }

        Toast.makeText(context.get(), "Download Complete", Toast.LENGTH_SHORT).show()

        val open = Intent(App.instance.context, MapsActivity::class.java)
        open.putExtra("projectName", fileName)
        ctx.startActivity(open)

    }

    override fun onPostExecute(result: Boolean) {
        showResult(result)
    }

    override fun onPreExecute() {
        progressDialog = ProgressDialog(context.get())
        progressDialog!!.setTitle("Downloading Map")
        progressDialog!!.setMessage("Please Wait...")
        progressDialog!!.show()

        super.onPreExecute()
    }
}
