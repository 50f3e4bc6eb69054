/*
 * Lists the external layer source kinds; value, getId and dbValue all return the constant name.
 */
package app.attributes

enum class SourceType {
    GEOJSON,
    SHAPEFILE,
    WMS,
    XYZ,
    GEOPACKAGE,
    MBTILES;

    // The code stored in external_layers.source_type.
    val value: String
        get() = name

    fun getId(): String = value

    fun dbValue(): String = value
}
