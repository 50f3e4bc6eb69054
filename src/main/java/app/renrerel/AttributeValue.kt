/*
 * Holds one attribute value of a feature as text, keyed by the feature id and the field id, along
 * with the data type. Equality and the hash both cover all four properties, so they stay
 * consistent even though the data type is not publicly readable.
 */
package app.renrerel

class AttributeValue(val featureId: String, val fieldId: String, private val dataType: String, val value: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AttributeValue) return false

        if (this.featureId != other.featureId) return false
        if (this.fieldId != other.fieldId) return false
        if (this.dataType != other.dataType) return false
        // The value is compared as a string, so text forms that would parse to the same number,
        // such as "1" and "1.0", count as different.
        if (this.value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        var result = featureId.hashCode()
        result = result * 31 + fieldId.hashCode()
        result = result * 31 + dataType.hashCode()
        result = result * 31 + value.hashCode()
        return result
    }

    override fun toString(): String {
        return "RenreRelAttributeValue(" +
                "FeatureID=$featureId, " +
                "FieldID=$fieldId, " +
                "DataType=$dataType, " +
                "Value=$value" +
                ")"
    }

}
