/*
 * Serves OpenStreetMap tiles from a SQLite cache file named osm.tiles in the app cache directory,
 * and downloads misses with TileDownloadTask on the shared thread pool. Fetched tiles are saved
 * and then forwarded to the listener. pendingRequests makes the listener's onLoadFinished fire
 * when the last started download ends.
 */
package map.tiles

import android.os.AsyncTask
import np.com.softwel.nwash_cu.App
import app.tiles.TileDatabaseHelper
import java.io.File

class OsmOfflineProvider : TileProvider() {

    private val store: SqliteTileCache
    private val urlSource: OsmTileSource
    private var cacheEnabled = true
    private var pendingRequests = 0

    init {
        val file = App.getContext().cacheDir.absolutePath + "/osm.tiles"
        if (!File(file).exists()) {
            TileDatabaseHelper(App.getContext(), file).writableDatabase.close()
        }
        store = SqliteTileCache(File(file), 19)
        urlSource = OsmTileSource(256, 256)
    }

    companion object OsmConstants {

    }

    override fun requestTile(x: Int, y: Int, z: Int) {

        if (cacheEnabled) {
            val tile = store.getTile(x, y, z)
            if (tile != TileReader.EMPTY_TILES.emptyTile() && tile.data != null && tile.data!!.isNotEmpty()) {
                listener?.onTileReady(x, y, z, tile.data!!)
                return
            }
        }

        synchronized(urlSource) {
            val task = TileDownloadTask(this, urlSource, x, y, z)
            pendingRequests++
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    override fun onTileFetched(x: Int, y: Int, z: Int, data: ByteArray) {
        // Saving and close take the same lock, and close turns caching off before closing the
        // store, so a download that finishes after close only forwards its tile and no longer
        // writes.
        synchronized(store) {
            if (cacheEnabled) {
                store.saveTile(x, y, z, data)
            }
        }
        listener?.onTileReady(x, y, z, data)
    }

    override fun onLoadFinished() {
        pendingRequests--
        if (pendingRequests == 0) {
            listener?.onLoadFinished()
        }
    }

    override fun close() {
        synchronized(store) {
            cacheEnabled = false
            store.close()
        }
    }

    override val maxZoom: Int = 19
}
