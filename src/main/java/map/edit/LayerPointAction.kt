package map.edit

import app.attributes.Feature
import app.attributes.FeatureLayer
import app.util.mapSession
import geo.LatLng

// Log a point into an existing layer
class LayerPointAction(private val layerId: String, private val point: LatLng, private val elevation: Double=0.0) : EditAction {
    /**
     * Stays blank until redo() succeeds, which lets undo() do nothing before then.
     */
    private var createdFeatureId: String = ""

    override fun undo() {
        if (createdFeatureId.isBlank()) return

        Feature.findByUuid(createdFeatureId)?.delete()
        mapSession?.gnssListener?.removeFeature(createdFeatureId)  // Remove geometries from the map window
    }

    override fun redo() {
        val layer = FeatureLayer.findByUuid(layerId) ?: return

        // The id of -1 is passed so that save() creates a new row, and the feature copies the
        // layer's subtitle.
        val feature = Feature(-1, layerId = layer.subtitle, name = "", remarks = "")
        feature.save()

        feature.addPoint(point, elv = elevation)

        mapSession?.gnssListener?.addFeature(feature)  // Draw geometries on the map window
        // Each redo makes a new feature with a new uuid, and undo deletes only the most recent
        // one.
        createdFeatureId = feature.uuid
    }
}
