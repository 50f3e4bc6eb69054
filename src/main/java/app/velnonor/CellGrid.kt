/*
 * Tracks which square cells of a width-by-height area have been marked, so a caller can tell
 * whether a point lands in a fresh cell. markCell maps the point through cellIndex and sets that
 * cell, and reset clears every mark.
 */
package app.velnonor

import geo.Vec2
import kotlin.math.ceil
import kotlin.math.floor

class CellGrid (
    private val layerId: String,
    private val width: Int,
    private val height: Int,
    private val gridSize: Double
) {
    /**
     * Rounds up so a partial edge cell counts: width 100 and gridSize 30 give 4 columns.
     */
    private val columns = ceil(width.toDouble() / gridSize).toInt()
    private val rows = ceil(height.toDouble() / gridSize).toInt()
    private var cells = BooleanArray(columns * rows)

    fun reset() {
        cells = BooleanArray(columns * rows)
    }

    // Marks the cell under the given point; returns true only if it was not marked before.
    fun markCell(sc: Vec2): Boolean {
        val index = cellIndex(sc.doubleX,sc.doubleY)
        return when {
            (index < 0 || index >= cells.size) -> {
                false
            }
            (cells[index]) -> {
                false
            }
            else -> {
                cells[index] = true
                true
            }
        }
    }

    fun cellIndex (sx: Double, sy: Double): Int {
        val column = floor(sx / gridSize).toInt()
        val row = floor(sy / gridSize).toInt()
        // Row-major index: with 4 columns, the point (65, 35) at gridSize 30 gives row 1, column
        // 2, index 6.
        return row * columns + column
    }
}
