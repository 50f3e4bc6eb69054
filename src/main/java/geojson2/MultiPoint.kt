/*
 * Parses a MultiPoint object into a flat list of points, one per position in coordinates. A
 * position with only two values gets elevation 0.0.
 */
package geojson2

import java.util.Locale
import org.json.JSONObject

class MultiPoint: Geometry {
    val points = ArrayList<Point2>()
    constructor(obj:JSONObject){
        val type = obj.getString("type")
        // Objects whose type is not multipoint, in any letter case, are rejected with a plain
        // Exception.
        if (type.lowercase(Locale.getDefault())!="multipoint") throw Exception("Invalid JSON Object")
        val coordinates = obj.getJSONArray("coordinates")
        for (i in 0 until coordinates.length()){
            val coordinate = coordinates.getJSONArray(i)
            val longitude = coordinate.getDouble(0)
            val latitude = coordinate.getDouble(1)
            val elevation = if (coordinate.length()==3) coordinate.getDouble(2) else 0.0
            points.add(Point2(longitude,latitude,elevation))
        }
    }
}
