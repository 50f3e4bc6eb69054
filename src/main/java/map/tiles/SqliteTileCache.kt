/*
 * Reads and writes tiles in an MBTiles-style SQLite table named tiles, keyed by zoom_level,
 * tile_column and a tile_row counted from the bottom. getTile answers levels up to maxZoom with
 * the stored bytes. Above that level, sliceTile cuts the matching piece out of the level-maxZoom
 * ancestor tile and re-encodes it as PNG. The last ancestor read is kept in cachedData with its
 * column and row so that sibling slices can reuse it. After close releases the database, getTile
 * returns the empty tile.
 */
package map.tiles

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import kotlin.math.pow

internal class SqliteTileCache private constructor(fullFilePath: String, private var maxZoom: Int) : TileReader, Closeable {
    private val tileSize = 256
    private var cachedColumn = 0
    private var fileName = ""
    private var cachedRow = 0
    private var database: SQLiteDatabase? = null
    private var cachedData: ByteArray? = null

    init {
        // Falls back to a read-only connection when opening for writing throws.
        database = try {
            SQLiteDatabase.openDatabase(fullFilePath, null, SQLiteDatabase.OPEN_READWRITE)
        } catch (e: Exception) {
            SQLiteDatabase.openDatabase(fullFilePath, null, SQLiteDatabase.OPEN_READONLY)
        }
    }

    constructor(file: File, maxZoom: Int) : this(file.absolutePath, maxZoom) {
        fileName = file.name
    }

    /**
     * Extrai um tile de um zoom maior a partir do tile correspondente
     * salvo no banco.
     */
    private fun sliceTile(x: Int, y: Int, z: Int): TileImage {
        var image: TileImage = TileReader.getEmptyTile()
        // With maxZoom 21 and z 23, realZoom is 4: x = 10 gives indexX 2 and parent column (10 -
        // 2) / 4 = 2, so the slice is the third quarter-width strip of that parent's bitmap.
        val realZoom = 2.0.pow((z - maxZoom).toDouble()).toInt()
        val indexX = x % realZoom
        val indexY = y % realZoom
        val newZoomY = (y - indexY) / realZoom
        val newZoomX = (x - indexX) / realZoom
        // Reuses the previously read ancestor bytes when the parent column and row match the last
        // call's.
        var tileData = if (cachedColumn == newZoomX && cachedRow == newZoomY) {
            cachedData
        } else {
            val data = queryTileData(newZoomX, newZoomY, maxZoom)
            cachedData = data
            cachedColumn = newZoomX
            cachedRow = newZoomY
            data
        }
        if (tileData != null) {
            val stream = ByteArrayOutputStream()
            val base = BitmapFactory.decodeByteArray(tileData, 0, tileData.size)
            val widthTile = base.width / realZoom
            val heightTile = base.height / realZoom
            // Each slice measures widthTile by heightTile pixels, so its size shrinks as realZoom
            // grows; it is not scaled back to the full tile size.
            Bitmap.createBitmap(base, indexX * widthTile, indexY * heightTile, widthTile, heightTile).compress(Bitmap.CompressFormat.PNG, 0, stream)
            tileData = stream.toByteArray()
            image = TileImage(widthTile, heightTile, tileData)
        }
        return image
    }

    private fun queryTileData(column: Int, row: Int, z: Int): ByteArray? {
        var data: ByteArray? = null
        val zoom = 2.0.pow(z.toDouble())
        // Rows are stored with the Y axis flipped
        val realRow = zoom - row
        // Row flip example: at z = 2, row 0 is looked up as 4 - 0 - 1 = 3.
        val c = database!!.rawQuery("SELECT tile_data FROM tiles WHERE tile_row = ? AND tile_column=? AND zoom_level= ?",
                arrayOf((realRow.toInt() - 1).toString(), column.toString(), z.toString()))
        if (c != null) {
            // Only the first matching row is read; when there is no row, data stays null.
            c.moveToFirst()
            if (!c.isAfterLast) {
                data = c.getBlob(0)
            }
            c.close()
        }
        return data
    }

    private val isDatabaseOpen: Boolean
        get() = database != null && database!!.isOpen

    override fun close() {
        if (database != null) {
            database!!.close()
            database = null
        }
    }

    fun saveTile(x: Int, y: Int, z: Int, tile: ByteArray) {
        val zoom = 2.0.pow(z.toDouble())
        val realRow = zoom - y
        val values = ContentValues()
        values.put("zoom_level", z)
        values.put("tile_column", x)
        // Stores the row with the same bottom-origin numbering that queryTileData reads.
        values.put("tile_row", realRow.toInt() - 1)
        values.put("tile_data", tile)
        database!!.insert("tiles", null, values)
    }

    fun getTile(x: Int, y: Int, z: Int): TileImage {
        var image: TileImage = TileReader.getEmptyTile()
        if (isDatabaseOpen) {
            // Exceptions from the direct query are printed and yield the empty tile; the slicing
            // path lies outside this try.
            if (z <= maxZoom) {
                try {
                    val tileData = queryTileData(x, y, z)
                    if (tileData != null) {
                        image = TileImage(tileSize, tileSize, tileData)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (z > maxZoom) {
                image = sliceTile(x, y, z)
            }
        }
        return image
    }

}
