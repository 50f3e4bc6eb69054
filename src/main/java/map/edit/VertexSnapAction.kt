/*
 * Undoable insertion of a snapped point onto a feature segment: redo inserts and saves it, undo
 * deletes it at the index redo returned, both redrawing the feature.
 */
package map.edit

import app.attributes.Feature
import app.util.mapSession
import geo.LatLng

class VertexSnapAction(private val featureId: String, private val point: LatLng, private val snapId: String) : EditAction {
    private var vertexIndex: Int = -1

    override fun undo() {
        // -1 means redo never succeeded, so there is nothing to remove.
        if (vertexIndex == -1) return
        val polygon = Feature.findByUuid(featureId) ?: return
        polygon.deletePoint(vertexIndex)

        mapSession?.gnssListener?.addFeature(polygon)  // Draw geometries on the map window
    }

    override fun redo() {
        val polygon = Feature.findByUuid(featureId) ?: return

        vertexIndex = polygon.insertPointOnSegment(point, snapId)
        polygon.save()
        mapSession?.gnssListener?.addFeature(polygon)  // Draw geometries on the map window
    }
}
