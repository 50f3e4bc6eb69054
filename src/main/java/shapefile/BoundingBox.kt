/*
 * Tracks the smallest and largest longitude (X), latitude (Y) and elevation (Z) seen across
 * LatLngHeight values.
 */
package shapefile

import app.util.LatLngHeight
import kotlin.math.max
import kotlin.math.min

internal class BoundingBox {
    /**
     * Minimums start at positive infinity and maximums at negative infinity, so the first extend
     * sets both ends of every range to that point's values.
     */
    var minX: Double = Double.POSITIVE_INFINITY
        private set
    var minY: Double = Double.POSITIVE_INFINITY
        private set
    var minZ: Double = Double.POSITIVE_INFINITY
        private set
    var maxX: Double = Double.NEGATIVE_INFINITY
        private set
    var maxY: Double = Double.NEGATIVE_INFINITY
        private set
    var maxZ: Double = Double.NEGATIVE_INFINITY
        private set

    fun extend(ll: LatLngHeight) {
        minX = min(ll.longitude, minX)
        minY = min(ll.latitude, minY)
        minZ = min(ll.elevation, minZ)

        maxX = max(ll.longitude, maxX)
        maxY = max(ll.latitude, maxY)
        maxZ = max(ll.elevation, maxZ)
    }

    /**
     * Sets every bound to zero, after which isEmpty reports false.
     */
    fun reset() {
        minX = 0.0
        maxX = 0.0
        minY = 0.0
        maxY = 0.0
        minZ = 0.0
        maxZ = 0.0
    }

    /**
     * Stays true while any bound is still infinite, that is, until extend has run.
     */
    val isEmpty: Boolean
        get() = minX == Double.POSITIVE_INFINITY
                || minY == Double.POSITIVE_INFINITY
                || minZ == Double.POSITIVE_INFINITY
                || maxX == Double.NEGATIVE_INFINITY
                || maxY == Double.NEGATIVE_INFINITY
                || maxZ == Double.NEGATIVE_INFINITY
}
