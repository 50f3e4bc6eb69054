/*
 * Describes one table listed in gpkg_geometry_columns and holds the features and attribute rows
 * that GpkgDatabase.readTable fills in.
 */
package geopackage

import app.attributes.GeometryType
import app.overlay.Feature
import layers.Table2

data class GpkgGeometryTable (
    val tableName: String,
    val geomColumnName: String,
    private val geomType: String,
    val srsId: Int,
    val attributeColumns: ArrayList<String>
) {
    val features = ArrayList<Feature>()
    val Attributes = Table2()

    /**
     * Maps the declared type name to a display category; any name not listed falls through to
     * POLYGON.
     */
    fun getGeometryType () : GeometryType {
        return when (geomType) {
            "GEOMETRY" -> GeometryType.POINT
            "POINT" -> GeometryType.POINT
            "MULTIPOINT" -> GeometryType.POINT
            "LINESTRING" -> GeometryType.LINE
            "MULTILINESTRING" -> GeometryType.LINE
            "POLYGON" -> GeometryType.POLYGON
            "MULTIPOLYGON" -> GeometryType.POLYGON
            "GEOMETRYCOLLECTION" -> GeometryType.POLYGON
            else -> GeometryType.POLYGON
        }
    }
}
