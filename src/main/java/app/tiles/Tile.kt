/*
 * Describes a Web Mercator map tile by column, row and zoom, optionally with a decoded bitmap.
 * `bounds` turns the address into a projected extent with row 0 at the top, and `draw` passes that
 * extent through the view transform and stretches the bitmap into it. Ordering and equality
 * compare zoom, then column, then row.
 */
package app.tiles

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

import geo.Bounds

import np.com.softwel.nwash_cu.cad.ViewControl

import projection.WebMercator

import kotlin.math.pow

class Tile(
    var column: Int = 0,
    var row: Int = 0,
    var zoom: Int = 0
) : Comparable<Tile> {
    var bitmap: Bitmap? = null
    /**
     * If the bytes cannot be decoded, BitmapFactory returns null and `draw` then does nothing.
     */
    constructor(x: Int, y: Int, z: Int, data: ByteArray) : this(x, y, z) {
        this.bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
    }


    companion object WorldInfo {
        val NO_TILE = Tile(-1, -1, -1)

        val earthCircumference = WebMercator.originShift

        private val paint = Paint()
    }

    val x get() = column
    val y get() = row
    val z get() = zoom

    /**
     * Halves with every zoom level: zoom 0 spans the full width `2 * originShift`, and zoom 1
     * spans `originShift`.
     */
    val tileSize: Double
        get() = 2 * earthCircumference / 2.0.pow(zoom)

    fun draw(canvas: Canvas, view: ViewControl) {
        val viewBounds = view.transform.transformBounds(bounds)
        if (bitmap == null) return
        val srcRect = Rect(0, 0, bitmap!!.width, bitmap!!.height)
        val destRect = RectF(
            viewBounds.minX.toFloat(), viewBounds.minY.toFloat(), viewBounds.maxX.toFloat(), viewBounds.maxY.toFloat()
        )
        canvas.drawBitmap(bitmap!!, srcRect, destRect, paint)
    }

    override operator fun compareTo(other: Tile): Int {
        // Each inner compareTo yields -1, 0 or 1, weighted so zoom dominates column and column
        // dominates row. For example, with equal zoom, a larger column and a smaller row, the
        // result is 1000 - 1 = 999.
        return 1000 * 1000 * this.zoom.compareTo(other.zoom) + 1000 * this.column.compareTo(other.column) + this.row.compareTo(other.row)
    }

    override fun equals(other: Any?) = other is Tile && compareTo(other) == 0

    override fun hashCode() = (zoom * 31 + column) * 31 + row

    // extent of this tile in projected world coordinates
    val bounds: Bounds
        get() {
            // With zoom 1, column 1 and row 0, the tile size is `originShift`, so left = 0 and top
            // = `originShift`, which gives the north-east quarter.
            val left = -earthCircumference + column * tileSize
            val top = earthCircumference - row * tileSize

            return Bounds(
                left,
                top - tileSize,
                left + tileSize,
                top
            )
        }


}
