/*
 * Mutable vertex list and stroke style for one polyline, handed to RouteOverlay by FeatureOptions;
 * isVisible reads and writes visible.
 */
package app.map

import geo.LatLng

class LineOptions {
    val points: ArrayList<LatLng> = ArrayList()
    var strokeColor = 0
    var strokeWidth = 1f
    var zIndex = 0f
    var isEnabled = true
    var visible = true
    @set:JvmName("assignIsVisible") var isVisible by this::visible
    fun addPoint(pt: LatLng) {
        points.add(pt)
    }

    fun addPoints(pts: Iterable<LatLng>) {
        points.addAll(pts)
    }
}
