package map.edit

import app.attributes.Feature
import app.util.mapSession
import geo.LatLng

// Log a vertex that was added to an existing feature
// Undoing this action involves deleting the vertex at the recorded index
class VertexInsertAction(private val featureId: String, private val point: LatLng, private val snapId: String) : EditAction {
    /**
     * A value of -1 means redo has not added a vertex yet, so undo is skipped.
     */
    private var vertexIndex: Int = -1

    override fun undo() {
        if (vertexIndex == -1) return
        val polygon = Feature.findByUuid(featureId) ?: return
        // Undo assumes no later edit has shifted the vertices, or the wrong index would be
        // removed.
        polygon.deletePoint(vertexIndex)

        mapSession?.gnssListener?.addFeature(polygon)  // Draw geometries on the map window
    }

    override fun redo() {
        val polygon = Feature.findByUuid(featureId) ?: return

        // addPoint appends the vertex, and its returned index is kept for undo.
        vertexIndex = polygon.addPoint(point, snapId)
        polygon.save()
        mapSession?.gnssListener?.addFeature(polygon)  // Draw geometries on the map window
    }
}
