/*
 * Builds map overlays from option lists that pair with tag lists by index, and swaps them into a
 * MapLayerController. addFeatures targets the controller's pending lists, while applyFeatures
 * targets its live lists and requests a redraw. Each one first drops overlays whose tag appears
 * here, so repeating a call replaces overlays rather than duplicating them.
 */
package app.map

data class FeatureOptions(
    val markerTags: ArrayList<String> = ArrayList(),
    val lineTags: ArrayList<String> = ArrayList(),
    val polygonTags: ArrayList<String> = ArrayList(),
    val markerOptions: ArrayList<MarkerOptions> = ArrayList(),
    val lineOptions: ArrayList<LineOptions> = ArrayList(),
    val polygonOptions: ArrayList<PolygonOptions> = ArrayList()
) {
    /**
     * Each tag list must be at least as long as its options list, or indexing it throws
     * IndexOutOfBoundsException.
     */
    fun addFeatures(map: MapLayerController) {
        removeFeatures(map)
        lineIt@ for (i in lineOptions.indices) {
            map.pendingPolylines.add(RouteOverlay(lineOptions[i], lineTags[i]))
        }
        areaIt@ for (i in polygonOptions.indices) {
            map.pendingPolygons.add(PolygonOverlay(polygonOptions[i], polygonTags[i]))
        }
        markIt@ for (i in markerOptions.indices) {
            map.pendingMarkers.add(MapMarker(markerOptions[i], markerTags[i]))
        }
    }

    /**
     * With removeFirst false, overlays already present with matching tags stay, so the new ones
     * are added beside them.
     */
    fun applyFeatures(map: MapLayerController, removeFirst: Boolean = true) {
        if (removeFirst) removePendingFeatures(map)
        lineIt@ for (i in lineOptions.indices) {
            map.polylines.add(RouteOverlay(lineOptions[i], lineTags[i]))
        }
        areaIt@ for (i in polygonOptions.indices) {
            map.polygons.add(PolygonOverlay(polygonOptions[i], polygonTags[i]))
        }
        markIt@ for (i in markerOptions.indices) {
            map.markers.add(MapMarker(markerOptions[i], markerTags[i]))
        }
        map.cadControl.requestRedraw()
    }

    /**
     * Appends in place, and both lists of a kind grow by the other object's counts, so index
     * pairing holds only if each input was aligned.
     */
    fun merge(options: FeatureOptions) {
        markerTags.addAll(options.markerTags)
        markerOptions.addAll(options.markerOptions)
        lineOptions.addAll(options.lineOptions)
        lineTags.addAll(options.lineTags)
        polygonTags.addAll(options.polygonTags)
        polygonOptions.addAll(options.polygonOptions)
    }

    /**
     * Matches by tag value, so any pending overlay sharing a tag is removed, whichever
     * FeatureOptions created it.
     */
    fun removeFeatures(map: MapLayerController) {
        val markers = map.pendingMarkers.filter { markerTags.contains(it.tag) }.toSet()
        val lines = map.pendingPolylines.filter { lineTags.contains(it.tag) }.toSet()
        val polygons = map.pendingPolygons.filter { polygonTags.contains(it.tag) }.toSet()
        map.pendingMarkers.removeAll(markers)
        map.pendingPolylines.removeAll(lines)
        map.pendingPolygons.removeAll(polygons)
    }

    fun removePendingFeatures(map: MapLayerController) {
        val markers = map.markers.filter { markerTags.contains(it.tag) }.toSet()
        val lines = map.polylines.filter { lineTags.contains(it.tag) }.toSet()
        val polygons = map.polygons.filter { polygonTags.contains(it.tag) }.toSet()
        map.markers.removeAll(markers)
        map.polylines.removeAll(lines)
        map.polygons.removeAll(polygons)
    }
}
