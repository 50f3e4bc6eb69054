package map.edit

import app.attributes.AttributeValue
import app.attributes.Feature
import app.attributes.TrackPoint
import app.util.mapSession

// Deletes an existing feature
// Undoing this action means restoring the feature in memory and in database
class FeatureEditAction(private val featureId: String) : EditAction {
    private var feature: Feature? = null
    private var attributeValues: HashMap<String, AttributeValue> = hashMapOf()
    private var vertices: ArrayList<TrackPoint> = arrayListOf()

    /**
     * Undo does nothing if redo never found the feature.
     */
    override fun undo() {
        // Restore feature in database and in memory
        val polygon = feature ?: return
        // save(true) is called on the object kept from before deletion, so the feature comes back
        // under its earlier identity.
        polygon.save(true)

        for ((_, value) in attributeValues) {
            // Restore attribute values
            value.save()
        }
        // Attribute values are saved before the vertices, so the restored feature has its data
        // before it is drawn again.
        polygon.savePoints(vertices)

        mapSession?.gnssListener?.addFeature(polygon)  // Draw geometries on the map window
    }

    override fun redo() {
        // Delete feature from database
        val polygon = Feature.findByUuid(featureId) ?: return
        feature = polygon  // Save this in memory for the undo() later
        // The backups must be taken before delete(), because afterwards the lookups would find
        // nothing.
        attributeValues = polygon.getAttributeValues()  // Backup the values
        vertices = polygon.loadPoints()  // Backup the vertices
        polygon.delete()

        mapSession?.gnssListener?.removeFeature(featureId)  // Remove geometries from the map window
    }

}
