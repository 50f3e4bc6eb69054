/*
 * Fetches one tile's bytes on a background thread and reports back to its TileProvider from
 * onPostExecute.
 */
package map.tiles

import android.os.AsyncTask
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal class TileDownloadTask(private val provider: TileProvider, private val urlProvider: TileUrlProvider, private val tileX: Int, private val tileY: Int, private val zoom: Int) : AsyncTask<Any, Any, ByteArray>() {
    override fun doInBackground(vararg params: Any): ByteArray? {
        // A null URL skips the network and reaches onPostExecute with a null result.
        val url = urlProvider.buildUrl(tileX, tileY, zoom) ?: return null
        return fetchBytes(url)
    }

    fun fetchBytes(url: URL): ByteArray? {
        try {
            val connection = url.openConnection() as HttpURLConnection
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android 4.4; Mobile; rv:41.0) Gecko/41.0 Firefox/41.0")
            connection.doInput = true
            connection.connect()
            // The whole response body is read into memory; an IOException is printed and turns
            // into a null result.
            return connection.inputStream.readBytes()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    override fun onPostExecute(result: ByteArray?) {
        if (result != null) {
            provider.onTileFetched(tileX, tileY, zoom, result)
        }
        // Runs whether or not bytes arrived, so a failed fetch still lowers the provider's pending
        // count.
        provider.onLoadFinished()
    }
}
