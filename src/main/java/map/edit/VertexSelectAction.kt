/*
 * Undoable deletion of one vertex, matched by uuid, from a feature; redo keeps the removed
 * TrackPoint so undo can reinsert it and save all points, each redrawing the feature.
 */
package map.edit

import app.attributes.Feature
import app.attributes.TrackPoint
import app.util.mapSession

class VertexSelectAction(private val featureId: String, private val vertexId: String) : EditAction {
    /**
     * The removed vertex, which undo puts back at its place.
     */
    private var vertex: TrackPoint? = null

    override fun undo() {
        val vertex = vertex ?: return
        val polygon = Feature.findByUuid(featureId) ?: return
        val points = polygon.loadPoints()
        // Clamped so seq past the end appends: seq 5 with 3 points left inserts at index 3.
        points.add(minOf(vertex.seq, points.size), vertex)
        polygon.savePoints(points)
        mapSession?.gnssListener?.addFeature(polygon)
    }

    override fun redo() {
        val polygon = Feature.findByUuid(featureId) ?: return

        val vertex = polygon.loadPoints().find { it.uuid == vertexId } ?: return
        this.vertex = vertex

        polygon.deletePoint(vertex.seq, polygon)
        mapSession?.gnssListener?.addFeature(polygon)  // Draw geometries on the map window
    }
}
