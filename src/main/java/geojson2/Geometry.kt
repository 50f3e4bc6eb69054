/*
 * Base type for parsed geometries. The factory maps the type of a GeoJSON geometry object, matched
 * case-insensitively, to a concrete subclass, whose constructor reads the coordinates.
 */
package geojson2

import java.util.Locale
import org.json.JSONObject

abstract class Geometry {
    companion object GeometryFactory {
        fun create(obj:JSONObject): Geometry? {
            val type = obj.getString("type")
            when (type.lowercase(Locale.getDefault())) {
                "multilinestring"-> return MultiLineString(obj)
                "multipolygon"-> return MultiPolygon(obj)
                "multipoint"-> return MultiPoint(obj)
                "polygon"-> return Polygon(obj)
                "linestring"-> return LineString(obj)
                "point"-> return Point2(obj)
            }
            // Unrecognised types, such as GeometryCollection, give null rather than an exception.
            return null
        }
    }
}
