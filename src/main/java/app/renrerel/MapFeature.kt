/*
 * Represents one map feature: its ids, name, remarks, owning layer, geometry type, ordered points
 * and attribute values. getDisplayValue finds the feature's label text through the layer list held
 * by FeatureDataLoader. Equality and the hash cover all eight properties, so two features are
 * equal only if their points and attribute values match in the same order.
 */
package app.renrerel

import app.attributes.GeometryType

class MapFeature(val featureId: Long = -1, val uuid: String = "",
                 private val name: String = "", private val remarks: String = "", val layerId: String = "",
                 var geometryType: GeometryType = GeometryType.POINT, val points: ArrayList<FeaturePoint> = ArrayList(),
                 val attributeValues: ArrayList<AttributeValue> = ArrayList()) {

    /**
     * Returns the first attribute value whose field id matches the layer's label field id. It
     * returns an empty string when the layer is missing or no attribute matches, and a blank label
     * field id matches only an attribute whose field id is also blank.
     */
    fun getDisplayValue(data: FeatureDataLoader): String {
        val layer = data.layers.find { it.uuid == layerId } ?: return ""
        val labelFieldid = layer.labelFieldId
        return attributeValues.firstOrNull { it.fieldId == labelFieldid }?.value ?: ""
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MapFeature) return false

        if (this.featureId != other.featureId) return false
        if (this.uuid != other.uuid) return false
        if (this.name != other.name) return false
        if (this.remarks != other.remarks) return false
        if (this.layerId != other.layerId) return false
        if (this.geometryType != other.geometryType) return false
        if (this.points != other.points) return false
        if (this.attributeValues != other.attributeValues) return false

        return true
    }

    /**
     * geometryType is var and the two lists are mutable, and all three feed this hash, so changing
     * any of them after the feature is stored in a hash-based collection changes its hash.
     */
    override fun hashCode(): Int {
        var result = featureId.hashCode()
        result = result * 31 + uuid.hashCode()
        result = result * 31 + name.hashCode()
        result = result * 31 + remarks.hashCode()
        result = result * 31 + layerId.hashCode()
        result = result * 31 + geometryType.hashCode()
        result = result * 31 + points.hashCode()
        result = result * 31 + attributeValues.hashCode()
        return result
    }

    override fun toString(): String {
        return "RenreRelFeature(" +
                "FeatureID=$featureId, " +
                "UUID=$uuid, " +
                "Name=$name, " +
                "Remarks=$remarks, " +
                "LayerID=$layerId, " +
                "GeometryType=$geometryType, " +
                "Points=$points, " +
                "AttributeValues=$attributeValues" +
                ")"
    }

}
