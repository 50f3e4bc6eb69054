/*
 * Maps the three geometry kinds to the labels stored in feature_layers.geom_type and back,
 * ignoring letter case and surrounding spaces.
 */
package app.attributes

enum class GeometryType(val label: String) {
    POINT("Point"),
    LINE("Line"),
    POLYGON("Polygon");

    // Stored in feature_layers.geom_type; "Point" is also the legacy spelling the migrator copies.
    fun toStorageName(): String = label

    companion object {
        /**
         * POLYLINE and LINESTRING both read back as LINE, which toStorageName then writes as
         * "Line"; any other name gives null.
         */
        fun fromStorageName(name: String): GeometryType? =
            when (name.trim().uppercase()) {
                "POINT" -> POINT
                "LINE", "POLYLINE", "LINESTRING" -> LINE
                "POLYGON" -> POLYGON
                else -> null
            }

        fun fromName(name: String): GeometryType? =
            fromStorageName(name) ?: values().firstOrNull { it.label.equals(name.trim(), ignoreCase = true) }
    }
}
