/*
 * Stores a single point as x and y; its bounds are built from that point alone and cached when
 * first asked for.
 */
package app.overlay

import geo.LatLng
import geo.LatLngBounds

// Subclass of Feature to implement Points
class PointFeature(layerID: String, zIndex: Int, active: Boolean): Feature(layerID, zIndex, active) {
    var x: Double = 0.0
    var y: Double = 0.0
    var radius: Double = 0.0
    var angle: Double = 0.0
    private var cachedGeometry: LatLngBounds? = null

    override fun getGeometry(): LatLngBounds? {
        if (cachedGeometry != null)
        {
            return cachedGeometry!!
        }
        val bbox = LatLngBounds.builder()
        bbox.extend(LatLng(
            x,
            y
        )
        )
        val b = bbox.getBounds()
        // Nothing here clears the cache, so x or y set after this call do not move the bounds.
        cachedGeometry = b
        return cachedGeometry!!
    }

    fun toPoint(): LatLng {
        return LatLng(x, y)
    }
}
