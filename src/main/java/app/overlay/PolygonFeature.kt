/*
 * Keeps a polygon as lists of outer rings and holes, each a list of PointFeature, and derives
 * bounds and LatLng coordinate lists from them. getGeometry scans every ring and hole, then caches
 * the box. The coordinate getters build new nested lists on each call, in the same order as the
 * source lists, with empty inner lists kept.
 */
package app.overlay

import geo.LatLng
import geo.LatLngBounds

class PolygonFeature(layerID: String, zIndex: Int, active: Boolean): Feature(layerID, zIndex, active) {
    private var cachedGeometry: LatLngBounds? = null
    val Holes: ArrayList<ArrayList<PointFeature>> = arrayListOf<ArrayList<PointFeature>>()
    val Rings: ArrayList<ArrayList<PointFeature>> = arrayListOf<ArrayList<PointFeature>>()
    /**
     * Aliases of Holes and Rings; the JvmName avoids a clash with their getHoles and getRings
     * getters.
     */
    @get:JvmName("holesList") val holes get() = Holes
    @get:JvmName("ringsList") val rings get() = Rings
    var closed = false

    override fun getGeometry(): LatLngBounds? {
        if (cachedGeometry != null)
        {
            return cachedGeometry!!
        }

        var n = 0
        val bbox = LatLngBounds.builder()
        for (ring in Rings){
            for (p in ring)
            {
                bbox.extend(LatLng(
                    p.x,
                    p.y
                )
                )
                n += 1
            }
        }
        // Hole points also extend the box, so a hole lying outside every ring still widens the
        // bounds.
        for (ring in Holes){
            for (p in ring)
            {
                bbox.extend(LatLng(
                    p.x,
                    p.y
                )
                )
                n += 1
            }
        }
        // No points in any ring or hole gives null, which is not cached.
        if (n == 0)
        {
            return null
        }
        val b = bbox.getBounds()
        cachedGeometry = b
        return cachedGeometry!!
    }
    fun getHoleCoordinates(): ArrayList<ArrayList<LatLng>> {

        var coords: ArrayList<ArrayList<LatLng>> = arrayListOf<ArrayList<LatLng>>()
        for (h in Holes.indices){
            coords.add(arrayListOf<LatLng>())
            for (p in Holes[h].indices)
            {
                coords[h].add(
                    Holes[h][p].toPoint()
                )
            }
        }
        return coords
    }
    fun getRingCoordinates(): ArrayList<ArrayList<LatLng>> {

        var coords: ArrayList<ArrayList<LatLng>> = arrayListOf<ArrayList<LatLng>>()
        for (r in Rings.indices){
            coords.add(arrayListOf<LatLng>())
            for (p in Rings[r].indices)
            {
                coords[r].add(
                    Rings[r][p].toPoint()
                )
            }
        }
        return coords
    }
}
