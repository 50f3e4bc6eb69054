/*
 * Resolves the style for each row of one table in a layer. A row whose category-column value has a
 * stored style gets that style, and every other row gets the default. The constructor loads the
 * layer_style rows for the layer and table, and if none exist it saves the default style instead.
 * Setting categoryField or valueField stores that column's position, which getStyleAt and
 * getValueAt use to index rows.
 */
package layers

import app.attributes.PointMarker
import app.migration.Project
import app.util.getFloatValue
import app.util.getIntOrDefault
import app.util.getStringOrEmpty

class TableStyle(
    private val layer: GeoPackageLayer,
    private val tableName: String
) {
    private val layerId = layer.subtitle
    private val tableData = layer.tableDataByName[tableName]
    val categorizedStyles = HashMap<String, LayerStyle>()
    var categoryField = ""
        set(value) {
            field = value
            // The index is -1 when there is no table data or the column is absent, and then every
            // row uses the default style.
            categoryIndex = tableData?.columnNames?.indexOf(value) ?:-1
        }
    private var categoryIndex = -1
    var valueField = ""
        set(value) {
            field = value
            valueIndex = tableData?.columnNames?.indexOf(value) ?: -1
        }
    private var valueIndex = -1
    var defaultStyle = LayerStyle(layerId, tableName)
        private set
    private val mapLayer: PointMarker.MarkerIcon

    init {
        val db = Project.current()!!.database()
        val query = "SELECT * FROM layer_style WHERE layer_id=? AND table_name=?"
        val cursor = db.rawQuery(query, arrayOf(layerId, tableName))
        if (cursor.moveToFirst()) {
            do {
                val field = cursor.getStringOrEmpty("field")
                val value = cursor.getStringOrEmpty("value")
                val pointShape = cursor.getStringOrEmpty("point_shape")
                val color = cursor.getIntOrDefault("color")
                val fillColor = cursor.getIntOrDefault("fill_color")
                val lineWidth = cursor.getFloatValue("line_width")
                val labelField = cursor.getStringOrEmpty("label_field")
                val newStyle = LayerStyle(
                    layerId, tableName, field, value, pointShape,
                    color, fillColor, lineWidth, labelField
                )
                // A row without a field holds the default style
                if (field.isBlank()) {
                    defaultStyle = newStyle
                    // Inside a do-while, continue jumps to the loop condition, so moveToNext still
                    // advances the cursor.
                    continue
                }
                // The first categorized row decides the category field; rows for other fields are ignored
                if (categoryField == "") {
                    categoryField = field
                } else if (categoryField != field) {
                    continue
                }
                categorizedStyles[value] = newStyle
            } while (cursor.moveToNext())
        } else {
            // With no stored rows, categorizedStyles is still empty here, so only the default
            // style gets written.
            resetStyles()
        }
        cursor.close()
        // The default style's label field picks the column whose values become marker labels.
        valueField = defaultStyle.labelField
        mapLayer = defaultStyle.geomSymbol.buildIcon("", "")
    }

    fun deleteStyles() {
        val db = Project.current()!!.database()
        val query = "DELETE FROM layer_style WHERE layer_id=? AND table_name=?"
        db.execSQL(query, arrayOf(layerId, tableName))
    }

    fun buildStyleLayer(i: Int): PointMarker.MarkerIcon {
        val style = getStyleAt(i)
        val value = getValueAt(i)
        return style.geomSymbol.buildIcon("", value)
    }

    fun getValueAt(i: Int): String {
        if (valueIndex == -1) return ""
        val tableData = tableData ?: return ""
        // i indexes tableData.rows, the same row numbering that getStyleAt uses.
        return tableData.rows[i][valueIndex].toString()
    }

    fun getStyleAt(i: Int): LayerStyle {
        val tableData = this.tableData
        val category = if (categoryIndex == -1 || tableData == null) ""
        else tableData.rows[i][categoryIndex].toString()
        // Example: a row whose category value is "oak", with no "oak" entry, falls back to the
        // default style.
        return if (category == "") defaultStyle
        else categorizedStyles[category] ?: defaultStyle
    }

    fun resetStyles() {
        // Stored rows are removed before the in-memory styles are written back, so the table then
        // holds exactly the current set.
        deleteStyles()
        defaultStyle.save(false)
        for (style in categorizedStyles.values) {
            style.save(false)
        }
    }
}
