/*
 * Turns GeoJSON layers into map overlays in the session's pending lists. loadLayer first removes
 * the layer's earlier overlays, then adds one marker, polyline or polygon for each part of each
 * feature, styled from the layer's symbol. Every overlay gets a tag that carries the layer's
 * subtitle, so removeLayer and clear can find the overlays again by tag prefix.
 */
package app.map

import app.attributes.PointMarker
import app.util.displayDensityScale
import geojson2.ExternalLayer
import geojson2.LineString
import geojson2.MultiLineString
import geojson2.MultiPoint
import geojson2.MultiPolygon
import geojson2.Point2
import geojson2.Polygon

/**
 * Draws the features of GeoJSON layers with each layer's symbol. Its overlays sit in the session's
 * pending lists, tagged "DETAIL||<layer uuid>||<n>".
 */
class GeoJsonOverlay(private val map: MapLayerController) {

    /**
     * Replaces what is drawn for the layer with its current features; a hidden layer is only
     * removed.
     */
    fun loadLayer(layer: ExternalLayer) {
        // Removing first means that loading twice does not duplicate overlays, and that a hidden
        // layer ends up with none.
        removeLayer(layer.subtitle)
        if (layer.isVisible) {
            val tag = "DETAIL||${layer.subtitle}"
            val symbol = layer.options.geomSymbol
            // n counts the drawn parts across all features. For example, a Point followed by a
            // three-point MultiPoint gives tags ending ||0, ||1, ||2 and ||3.
            var n = 0
            for (feature in layer.getFeatures()) {
                when (val g = feature.geometry) {
                    is Point2 -> addPoint(g, symbol, "$tag||${n++}")
                    is MultiPoint -> g.points.forEach { addPoint(it, symbol, "$tag||${n++}") }
                    is LineString -> addLine(g.points, symbol, layer.zIndex, "$tag||${n++}")
                    is MultiLineString -> g.lineStrings.forEach { addLine(it.points, symbol, layer.zIndex, "$tag||${n++}") }
                    is Polygon -> addPolygon(g, symbol, layer.zIndex, "$tag||${n++}")
                    is MultiPolygon -> g.polygons.forEach { addPolygon(it, symbol, layer.zIndex, "$tag||${n++}") }
                }
            }
        }
        // The redraw runs for hidden layers too, so that their removal shows.
        map.cadControl.requestRedraw()
    }

    /**
     * Stores the layer's chosen symbol and draws the layer with it.
     */
    fun addLayer(layer: ExternalLayer) {
        // The options are saved before drawing, and loadLayer then reads the symbol back from
        // them.
        layer.options.save(true)
        loadLayer(layer)
    }

    fun removeLayer(layerId: String) {
        // The trailing "||" keeps layer "ab" from also matching the overlays of layer "abc".
        val prefix = "DETAIL||$layerId||"
        map.pendingMarkers.removeAll { it.tag.startsWith(prefix) }
        map.pendingPolylines.removeAll { it.tag.startsWith(prefix) }
        map.pendingPolygons.removeAll { it.tag.startsWith(prefix) }
    }

    fun clear() {
        // This removes the overlays of every GeoJSON layer at once and requests no redraw;
        // reloadLayers uses it before loading the layers again.
        map.pendingMarkers.removeAll { it.tag.startsWith("DETAIL||") }
        map.pendingPolylines.removeAll { it.tag.startsWith("DETAIL||") }
        map.pendingPolygons.removeAll { it.tag.startsWith("DETAIL||") }
    }

    private fun addPoint(pt: Point2, symbol: PointMarker, tag: String) {
        val options = MarkerOptions().apply {
            position = pt.toLatLng()
            this.symbol = symbol
            renderedSymbol = symbol.buildIcon("", "")
        }
        map.pendingMarkers.add(MapMarker(options, tag))
    }

    private fun addLine(points: List<Point2>, symbol: PointMarker, zIndex: Int, tag: String) {
        val options = LineOptions().apply {
            strokeColor = symbol.color
            // The width is multiplied by the display density scale, so lines keep the same look on
            // any screen.
            strokeWidth = symbol.strokeWidth * displayDensityScale
            this.zIndex = zIndex.toFloat()
            addPoints(points.map { it.toLatLng() })
        }
        map.pendingPolylines.add(RouteOverlay(options, tag))
    }

    private fun addPolygon(polygon: Polygon, symbol: PointMarker, zIndex: Int, tag: String) {
        // A polygon with an empty outer ring is skipped together with its holes.
        if (polygon.outerRing.isEmpty()) return
        val options = PolygonOptions().apply {
            strokeColor = symbol.color
            fillColor = symbol.fillColor
            strokeWidth = symbol.strokeWidth * displayDensityScale
            this.zIndex = zIndex.toFloat()
            setPoints(polygon.outerRing.map { it.toLatLng() })
            polygon.innerRings.forEach { ring -> addHole(ring.map { it.toLatLng() }) }
        }
        map.pendingPolygons.add(PolygonOverlay(options, tag))
    }
}
