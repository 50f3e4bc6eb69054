/*
 * Builds one tile image at zoom z by stitching together the 2^zoomDrop by 2^zoomDrop tiles at zoom
 * z+zoomDrop that cover it. `loadMergedTile` works out the child range and `queryTiles` reads
 * those tiles from the `tiles` table. `queryTiles` converts between the stored row numbers,
 * counted from the bottom, and the top-origin rows that Tile uses. `mergeTiles` draws each child
 * at its offset and encodes the result as PNG, leaving missing children undrawn.
 */
package app.tiles

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas

import app.util.getBlobOrNull
import app.util.getIntOrDefault

import java.io.ByteArrayOutputStream

import kotlin.math.pow

object TileMerger {
    fun mergeTiles(x: Int, y: Int, z: Int, zoomDrop: Int, tiles: ArrayList<Tile>): ByteArray
    {
        // An empty list yields an empty byte array, not an image, so callers must handle zero
        // length.
        if (tiles.isEmpty()) return ByteArray(0)

        val zoomDiff = 2.0.pow(zoomDrop).toInt()
        // Takes the size and config of the first tile for all of them: 256 px tiles with zoomDrop
        // 1 give a 512 px surface.
        val tileSize = tiles[0].bitmap!!.width
        val surface = tileSize * zoomDiff
        val mergedBitmap = Bitmap.createBitmap(surface, surface, tiles[0].bitmap!!.config!!)
        val mergedCanvas = Canvas(mergedBitmap)

        for (tile in tiles) {
            // Offset within the parent: for x = 3, zoomDiff = 2 and child column 7, the offset is
            // (7 - 6) * 256 = 256.
            val destX = (tile.column - x * zoomDiff) * tileSize
            val destY = (tile.row - y * zoomDiff) * tileSize
            mergedCanvas.drawBitmap(tile.bitmap!!, destX.toFloat(), destY.toFloat(), null)
        }

        val output = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 0 has no effect.
        mergedBitmap.compress(Bitmap.CompressFormat.PNG, 0, output)
        return output.toByteArray()
    }

    fun loadMergedTile(db: SQLiteDatabase, x: Int, y: Int, z: Int, zoomDrop: Int): ByteArray {
        val zoomDiff = 2.0.pow(zoomDrop).toInt()
        // For x = 3, y = 5 and zoomDrop 1, this covers columns 6..7 and rows 10..11 at zoom z+1.
        val startTileCol = x * zoomDiff
        val endTileCol = startTileCol + zoomDiff - 1
        val startTileRow = y * zoomDiff
        val endTileRow = startTileRow + zoomDiff - 1
        val tiles = queryTiles(db, startTileCol, startTileRow, endTileCol, endTileRow, z + zoomDrop)
        return mergeTiles(x, y, z, zoomDrop, tiles)
    }

    fun queryTiles(db: SQLiteDatabase, x1: Int, y1: Int, x2: Int, y2: Int, z: Int): ArrayList<Tile> {
        val tiles = ArrayList<Tile>()
        // Stored rows count from the bottom (2^z - 1 - row), so the bounds swap. At z = 4, rows
        // 10..11 become stored rows 4..5, with y2 giving the lower bound.
        val cursor = db.rawQuery("SELECT * FROM tiles WHERE tile_row >= ? "
              + " AND tile_row <= ? "
              + " AND tile_column>=? AND tile_column<=?"
              + " AND zoom_level= ?",
            arrayOf (
                ((2.0.pow(z) - y2).toInt() - 1).toString(),
                (( 2.0.pow(z) - y1).toInt() - 1).toString(),
                x1.toString(),
                x2.toString(),
                z.toString()
            ))

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val tile = Tile()
                    tile.column = cursor.getIntOrDefault("tile_column")
                    // Applies the same flip in reverse to restore top-origin row numbers.
                    tile.row = (2.0.pow(z) - cursor.getIntOrDefault("tile_row")).toInt() - 1
                    tile.zoom = z
                    // Rows with a null blob are skipped entirely.
                    val photoBlob = cursor.getBlobOrNull("tile_data")
                    if(photoBlob != null) {
                        tile.bitmap = BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.size)
                        tiles.add(tile)
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
        }
        return tiles
    }
}
