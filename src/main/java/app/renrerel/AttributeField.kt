/*
 * Holds the definition of one attribute field belonging to a layer: its identifier, layer, name,
 * data type and list of allowed choices. Two instances are equal only when all five values match,
 * and the hash combines the same five values, so equal instances always hash alike.
 */
package app.renrerel

class AttributeField(private val uuid: String, val layerId: String, private val fieldName: String,
                     private val dataType: String, private val choices: ArrayList<String>) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AttributeField) return false

        if (this.uuid != other.uuid) return false
        if (this.layerId != other.layerId) return false
        if (this.fieldName != other.fieldName) return false
        if (this.dataType != other.dataType) return false
        // List equality compares elements in order, so the same choices in a different order make
        // two fields unequal.
        if (this.choices != other.choices) return false

        return true
    }

    /**
     * Because choices is a mutable list, adding or removing a choice changes this hash, which can
     * strand an instance already stored in a hash-based set or map.
     */
    override fun hashCode(): Int {
        var result = uuid.hashCode()
        result = 31 * result + layerId.hashCode()
        result = 31 * result + fieldName.hashCode()
        result = 31 * result + dataType.hashCode()
        result = 31 * result + choices.hashCode()
        return result
    }

    override fun toString(): String {
        return "RenreRelAttributeField(" +
                "UUID=$uuid, " +
                "LayerID=$layerId, " +
                "FieldName=$fieldName, " +
                "DataType=$dataType, " +
                "Choices=$choices" +
                ")"
    }

}
