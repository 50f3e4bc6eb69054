/*
 * Reads and writes map tiles in an MBTiles SQLite file, whose rows are counted from the bottom, so
 * every read and write flips y. getTile serves zooms inside the file's stored range through
 * readTile. For deeper zooms it crops part of the tile stored at maxZoom, keeping the last parent
 * tile in memory. requestTile runs a row lookup on the thread pool and reports through the
 * listener, with pendingRequests counting the tasks still open. The public constructor sizes tiles
 * from the display density and reads the zoom range that getTile relies on.
 */
package map.tiles

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import app.util.DensityUtils
import app.util.getIntOrDefault
import app.tiles.TileMerger
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.pow

class MbTilesStore : TileProvider {
    private var database: SQLiteDatabase? = null
    private var minZoom = 0
    /**
     * Starts unbounded and is set from the tiles table by readZoomRange, or to 21 when that query
     * throws.
     */
    override var maxZoom = Int.MAX_VALUE
        private set
    private var fileName: String = ""

    private var baseZoom = 0
    /**
     * The last tile read at maxZoom and its column and row, reused when successive overzoomed
     * requests share a parent.
     */
    private var cachedTile: ByteArray?=null
    private var cachedCol: Int=0
    private var cachedRow: Int=0
    private var tileSize: Int
    private var pendingRequests = 0

    constructor(f: File) : this(f.absolutePath) {
        fileName = f.getName()
        // Truncated base-2 log of the display density: density 2.0 gives 1, and so does 3.0 (log2
        // is about 1.58), so tileSize becomes 512 in both cases.
        baseZoom = (ln(DensityUtils.getDisplayDensity().toDouble()) / ln(2.0)).toInt()
        tileSize = (256.0 * 2.0.pow(baseZoom.toDouble())).toInt()
        readZoomRange()
    }

    /**
     * Opens read-write and retries read-only if that throws; the tileSize of 256 is replaced by
     * the public constructor.
     */
    private constructor(fullFilePath: String) {
        tileSize = 256
        try {
            database = SQLiteDatabase.openDatabase(fullFilePath, null, SQLiteDatabase.OPEN_READWRITE)
        } catch (ex: Exception) {
            database =
                SQLiteDatabase.openDatabase(fullFilePath, null, SQLiteDatabase.OPEN_READONLY)
        }
    }

    private fun readTile(x: Int, y: Int, z: Int): ByteArray? {
        // At the deepest stored zoom a tile is a single database row.
        if (z == maxZoom) {
            return queryTile(x, y, z)
        }

        val parent = x
        // Below maxZoom the reading is left to TileMerger.loadMergedTile, with at most baseZoom extra
        // levels and never past maxZoom.
        val br = TileMerger.loadMergedTile(database!!, parent, y, z, min(maxZoom - z, baseZoom))
        return br
    }

    private val isOpen: Boolean
        get() = database != null && database!!.isOpen()

    private fun queryTile(x: Int, y: Int, z: Int): ByteArray? {
        var y = y
        // Example: at z=2, n=4, so a requested y=0 is stored as row 3.
        val n = 2.0.pow(z.toDouble())
        // MBTiles rows are stored with the Y axis flipped
        y = (n - y).toInt() - 1
        val cur = database!!.rawQuery(
            "SELECT tile_data FROM tiles WHERE tile_row = ? AND tile_column=? AND zoom_level= ?",
            arrayOf<String?>(y.toString(), x.toString(), z.toString())
        )
        if (cur != null) {
            cur.moveToFirst()
            // Returns null when no row matches, and closes the cursor on both paths.
            if (!cur.isAfterLast()) {
                val blob = cur.getBlob(0)
                cur.close()
                return blob
            } else cur.close()
        }
        return null
    }

    /**
     * Takes the lowest and highest zoom_level in the tiles table; any exception resets the range
     * to 0..21.
     */
    private fun readZoomRange() {
        try {
            if (isOpen) {
                val cur = database!!.rawQuery(
                    "SELECT MAX(zoom_level) as max ,MIN(zoom_level) as min FROM tiles;",
                    null
                )
                if (cur.moveToFirst()) {
                    minZoom = cur.getIntOrDefault("min", 0)
                    maxZoom = cur.getIntOrDefault("max", 21)
                }
                cur.close()
            }
        } catch (ex: Exception) {
            minZoom = 0
            maxZoom = 21
        }
    }

    fun getTile(x: Int, y: Int, z: Int): TileImage {
        var result = TileReader.EMPTY_TILES.emptyTile()

        if (isOpen) {
            if (hasZoom(z)) {
                val tile = readTile(x, y, z)
                if (tile != null) result = TileImage(tileSize, tileSize, tile)
            } else if (z > maxZoom) {
                // Scale factor between z and maxZoom: at z=maxZoom+2 it is 4, so tile x=9, y=6
                // maps to parent (2,1) and sub-cell (1,2).
                val parent = 2.0.pow((z - maxZoom).toDouble()).toInt()
                val xx = x % parent
                val yy = y % parent
                val newY = (y - yy) / parent
                val newX = (x - xx) / parent
                val parentTile: ByteArray? = if (cachedCol == newX && cachedRow == newY)
                    cachedTile
                else {
                    cachedTile = readTile(newX, newY, maxZoom)
                    cachedCol = newX
                    cachedRow = newY
                    cachedTile
                }

                if (parentTile != null) {
                    val stream = ByteArrayOutputStream()
                    val bitmap = BitmapFactory.decodeByteArray(parentTile, 0, parentTile.size)
                    // Each side of a sub-cell is 1/parent of the parent bitmap; a 256-pixel parent
                    // with factor 4 gives a 64x64 crop at (64,128).
                    val fillWidth = bitmap.width / parent
                    val fillHeight = bitmap.height / parent
                    val croppedBmp = Bitmap.createBitmap(
                        bitmap,
                        xx * fillWidth, yy * fillHeight, fillWidth, fillHeight
                    )
                    // PNG is lossless, so the quality argument of 0 has no effect.
                    croppedBmp.compress(Bitmap.CompressFormat.PNG, 0, stream)
                    result = TileImage(fillWidth, fillHeight, stream.toByteArray())
                }
            }
        }
        return result
    }

    /**
     * Inclusive check, true for both minZoom and maxZoom.
     */
    fun hasZoom(zoom: Int): Boolean {
        return zoom in minZoom..maxZoom
    }

    override fun onLoadFinished() {
        pendingRequests--
        if (pendingRequests == 0) {
            if (listener != null) {
                listener!!.onLoadFinished()
            }
        }
    }

    override fun close() {
        if (database != null) database!!.close()
        database = null
    }

    override fun onTileFetched(x: Int, y: Int, z: Int, data: ByteArray) {
        if (listener != null) {
            listener!!.onTileReady(x, y, z, data)
        }
    }


    private inner class LoadTileTask(
        private val column: Int,
        private val row: Int,
        private val zoom: Int
    ) :
        AsyncTask<Any?, Any?, ByteArray?>() {
        /**
         * Reads the exact row without readTile's merging. onPostExecute forwards only a found tile
         * but always decrements the counter, so a miss still ends the batch.
         */
        override fun doInBackground(vararg params: Any?): ByteArray? {
            return if (isOpen) queryTile(column, row, zoom) else null
        }

        override fun onPostExecute(result: ByteArray?) {
            if (result != null)
                onTileFetched(column, row, zoom, result)
            onLoadFinished()
        }
    }

    /**
     * The count goes up before the task starts, so it matches the decrement in onLoadFinished.
     */
    public override fun requestTile(x: Int, y: Int, z: Int) {
        synchronized(this) {
            val task = LoadTileTask(x, y, z)
            pendingRequests++
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Inserts a new row with y flipped the same way as in queryTile, so written tiles are found
     * again at the same address.
     */
    fun storeTile(x: Int, y: Int, z: Int, tile: ByteArray) {
        val n = 2.0.pow(z.toDouble())
        val y = (n - y).toInt() - 1

        val values = ContentValues()
        values.put("zoom_level", z)
        values.put("tile_column", x)
        values.put("tile_row", y)
        values.put("tile_data", tile)
        database!!.insert("tiles", null, values)
    }
}
