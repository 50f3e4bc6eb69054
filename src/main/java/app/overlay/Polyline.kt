/*
 * Wraps the point list passed to the constructor and derives its bounding box, which is cached
 * after the first call that finds points.
 */
package app.overlay

import geo.LatLng
import geo.LatLngBounds

class Polyline(layerID: String, zIndex: Int, active: Boolean, val Points: ArrayList<PointFeature>) : Feature(layerID, zIndex, active)  {
    @get:JvmName("pointsList") val points get() = Points
    private var cachedGeometry: LatLngBounds? = null

    override fun getGeometry(): LatLngBounds? {
        if (cachedGeometry != null)
        {
            return cachedGeometry!!
        }
        // An empty list returns null without caching, so points added later are picked up on the
        // next call.
        if (Points.size == 0)
        {
            return null
        }
        val bbox = LatLngBounds.builder()
        for (p in Points)
        {
            bbox.extend(LatLng(
                p.x,
                p.y
            )
            )
        }
        val b = bbox.getBounds()
        cachedGeometry = b
        return cachedGeometry!!
    }
}
