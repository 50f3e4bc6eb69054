/*
 * Holds a feature made of several point lists and builds from them a bounding box, computed once
 * and then cached, plus matching lists of LatLng coordinates. Callers fill Parts directly, and
 * getGeometry reads it on the first call that finds points.
 */
package app.overlay

import geo.LatLng
import geo.LatLngBounds

class MultiPartFeature(layerID: String, zIndex: Int, active: Boolean): Feature(layerID, zIndex, active) {
    private var cachedGeometry: LatLngBounds? = null
    public val Parts: ArrayList<ArrayList<PointFeature>> = arrayListOf<ArrayList<PointFeature>>()
    /**
     * Same list as Parts; the JvmName keeps this getter from clashing with the getParts getter of
     * Parts.
     */
    @get:JvmName("partsList") val parts get() = Parts

    override fun getGeometry(): LatLngBounds? {
        if (cachedGeometry != null)
        {
            return cachedGeometry!!
        }

        var n = 0
        val bbox = LatLngBounds.builder()
        for (part in Parts){
            for (p in part)
            {
                bbox.extend(LatLng(
                    p.x,
                    p.y
                )
                )
                n += 1
            }
        }
        // No parts, or only empty ones, give null, which is not cached, so a later call computes
        // again.
        if (n == 0)
        {
            return null
        }
        val b = bbox.getBounds()
        cachedGeometry = b
        return cachedGeometry!!
    }
    fun getPartCoordinates(): ArrayList<ArrayList<LatLng>> {

        var coords: ArrayList<ArrayList<LatLng>> = arrayListOf<ArrayList<LatLng>>()
        for (r in Parts.indices){
            coords.add(arrayListOf<LatLng>())
            for (p in Parts[r].indices)
            {
                coords[r].add(
                    Parts[r][p].toPoint()
                )
            }
        }
        return coords
    }
}
