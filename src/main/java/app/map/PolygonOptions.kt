/*
 * Mutable outline, optional holes, and fill and stroke style for one polygon, read by
 * PolygonOverlay.
 */
package app.map

import geo.LatLng

class PolygonOptions {
    var strokeColor = 0
    var fillColor = 0
    var strokeWidth = 1f
    var zIndex = 0f
    var isEnabled = true
    var isVisible = true

    val points: ArrayList<LatLng> = ArrayList()
    var filled = true
    private val holes: ArrayList<ArrayList<LatLng>> = ArrayList()
    fun addPoint(pt: LatLng) {
        points.add(pt)
    }

    fun setPoints(pts: Iterable<LatLng>) {
        points.clear()
        points.addAll(pts)
    }

    /**
     * Copies the points into a new list, so later changes to the passed collection do not alter
     * the hole.
     */
    fun addHole(pts: Iterable<LatLng>) {
        val newHole = ArrayList<LatLng>()
        for (pt in pts)
            newHole.add(pt)
        holes.add(newHole)
    }
}
