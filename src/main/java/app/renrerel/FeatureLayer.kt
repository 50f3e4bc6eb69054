package app.renrerel

import app.attributes.GeometryType
import app.attributes.PointMarker
import app.attributes.PointSymbol

/**
 * One row of feature_layers, with its styling and the attribute fields attached after loading.
 */
class FeatureLayer(
    //The unique identifier
    val uuid: String,
    //The name of the layer
    private val name: String,
    //The group the layer is in
    private val groupName: String,
    //The geometry type of the layer
    val geometryType: GeometryType,
    //The color of the layer
    private val color: Int,
    //The fill color of the layer
    private val fillColor: Int,
    //The line width of the layer
    private val lineWidth: Float,
    //The symbol for the points in this layer
    private val pointShape: PointSymbol,
    //Whether or not the features in the layer should be drawn
    val isDrawn: Boolean,
    //Whether or not the layer is active
    val isActive: Boolean,
    //The label of features in this layer will be equal to the value of the field that has this id.
    val labelFieldId: String,
    //The PNG marker for the points in this layer
    private val pngSymbol: ByteArray? = null,
    //A list of fields for this layer
    val attributeFields: ArrayList<AttributeField> = ArrayList()
) {
    //Returns the style representation for this layer
    val style: PointMarker
        get() = PointMarker(color, lineWidth, fillColor, pointShape, pngSymbol)

    /**
     * Equality covers every property, including the attribute field list, so two layers with the
     * same uuid are unequal once their fields differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FeatureLayer) return false

        if (uuid != other.uuid) return false
        if (name != other.name) return false
        if (groupName != other.groupName) return false
        if (geometryType != other.geometryType) return false
        if (color != other.color) return false
        if (fillColor != other.fillColor) return false
        // Float.compareTo treats NaN as equal to NaN and tells 0.0 apart from -0.0, unlike ==.
        if (lineWidth.compareTo(other.lineWidth) != 0) return false
        if (pointShape != other.pointShape) return false
        if (isDrawn != other.isDrawn) return false
        if (isActive != other.isActive) return false
        if (labelFieldId != other.labelFieldId) return false
        if (pngSymbol != other.pngSymbol) return false
        if (attributeFields != other.attributeFields) return false

        return true
    }

    /**
     * Built from the same properties as equals, each folded in with the usual 31 multiplier.
     */
    override fun hashCode(): Int {
        var result = uuid.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + groupName.hashCode()
        result = 31 * result + geometryType.hashCode()
        result = 31 * result + color
        result = 31 * result + fillColor
        result = 31 * result + lineWidth.hashCode()
        result = 31 * result + pointShape.hashCode()
        result = 31 * result + (if (isDrawn) 1 else 0)
        result = 31 * result + (if (isActive) 1 else 0)
        result = 31 * result + labelFieldId.hashCode()
        // Hashes the bytes' contents, not the array's identity; a null symbol adds 0.
        result = 31 * result + (pngSymbol?.contentHashCode() ?: 0)
        result = 31 * result + attributeFields.hashCode()
        return result
    }

    /**
     * contentToString prints the bytes as a list, or "null" when there is no symbol.
     */
    override fun toString(): String {
        return "RenreRelFeatureLayer(UUID=$uuid, Name=$name, GroupName=$groupName, GeometryType=$geometryType, Color=$color" +
                ", FillColor=$fillColor, LineWidth=$lineWidth, PointShape=$pointShape, Drawn=$isDrawn, Active=$isActive" +
                ", LabelFieldID=$labelFieldId, PngSymbol=${pngSymbol.contentToString()}, AttributeFields=$attributeFields" + ")"
    }
}
