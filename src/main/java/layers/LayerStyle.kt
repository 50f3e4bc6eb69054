package layers

import android.content.ContentValues
import app.attributes.PointMarker
import app.attributes.PointSymbol
import app.migration.Project
import app.util.getFloatValue
import app.util.getIntOrDefault
import app.util.getStringOrEmpty

/**
 * LayerStyle encapsulates the rendering information required to display a table for a vector layer.
 * This consists of a Marker instance and a label field.  The class provides the methods required to read and
 * write this information from the database.
 *
 */
class LayerStyle(private val layerId: String, private val tableName: String,
                      val field: String, private val value: String, var geomSymbol: PointMarker, var labelField: String) {

    /**
     * Constructor which loads parameters from Strings instead of objects
     *
     * @param layerId     The layer's UUID
     * @param tableName   The table name
     * @param field       The attribute field
     * @param value       A value for which the attribute field needs to have to be symbolized
     * @param pointShape  The point shape, in String format
     * @param color       A color used to draw the marker
     * @param fillColor   A color used to draw the marker background
     * @param lineWidth   The width of the stroke in pixels
     * @param labelField  The field used to obtain labels for the geometry
     */
    constructor(layerId: String, tableName: String, field: String, value: String,
                pointShape: String, color: Int, fillColor: Int, lineWidth: Float,
                labelField: String): this(
        layerId, tableName, field, value,
        PointMarker(color, lineWidth, fillColor,
                        PointSymbol.fromName(pointShape)!!), labelField)

    /**
     *  Default constructor
     *
     * @param layerId     The layer's UUID
     * @param tableName   The table name
     */
    constructor(layerId: String, tableName: String): this(layerId, tableName, "", "", PointMarker.factory.createDefault(), "")

    /**
     * Writes the style to the database
     *
     * @param delete   If true first delete any stored copy of this style from the database
     */
    fun save(delete: Boolean) {
        // The delete matches all four key columns so that only the stored copy of this exact style
        // is replaced, and styles for other field or value pairs stay.
        if (delete) Project.getInstance()!!.getDatabase().execSQL("DELETE FROM layer_style WHERE layer_id=?" +
                " AND table_name = ?" +
                " AND field = ?" +
                " AND value=?", arrayOf(layerId, tableName, field, value))
        val cv = ContentValues()
        cv.put("layer_id", layerId)
        cv.put("table_name", tableName)
        cv.put("field", field)
        cv.put("value", value)
        // The shape is stored by name and read back with PointSymbol.fromName; an unknown name
        // makes the loading constructor throw on the non-null assertion.
        cv.put("point_shape", geomSymbol.shape.shapeName())
        cv.put("color", geomSymbol.color)
        cv.put("fill_color", geomSymbol.fillColor)
        cv.put("line_width", geomSymbol.strokeWidth)
        cv.put("label_field", labelField)
        Project.getInstance()!!.getDatabase().insert("layer_style", null, cv)
    }

    companion object {

        /**
         * Loads the style from the database. If no style is stored, a default style is created and saved.
         *
         * @param layerId    The layer's UUID
         * @param tableName  The table name
         * @return        The LayerStyle for the table
         */
        fun load(layerId: String, tableName: String): LayerStyle {
            // Only the first matching row is used, even if several styles exist for the layer and
            // table.
            val c = Project.getInstance()!!.getDatabase().rawQuery("SELECT * FROM layer_style WHERE layer_id=? AND table_name=?",
                        arrayOf(layerId, tableName))
            if (c.moveToFirst()) {
                val field = c.getStringOrEmpty("field")
                val value = c.getStringOrEmpty("value")
                val ps = c.getStringOrEmpty("point_shape")
                val color = c.getIntOrDefault("color")
                val fillColor = c.getIntOrDefault("fill_color")
                val lineWidth = c.getFloatValue("line_width")
                val labelField = c.getStringOrEmpty("label_field")
                val retest = LayerStyle(layerId, tableName, field, value, ps, color, fillColor,
                                         lineWidth, labelField)
                c.close()
                return retest
            }
            // When no style is stored, a default one is created and saved straight away, so later
            // loads find a row.
            val result = LayerStyle(layerId, tableName)
            result.save(true)
            c.close()
            return result
        }
    }
}
