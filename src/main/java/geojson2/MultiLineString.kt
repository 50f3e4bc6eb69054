/*
 * Parses a MultiLineString object into one LineString per coordinate array. Each position is read
 * here, and the finished point list goes to the list constructor of LineString.
 */
package geojson2

import java.util.Locale
import org.json.JSONObject

class MultiLineString:Geometry {
    val lineStrings = ArrayList<LineString>()
    constructor(obj:JSONObject){
        val type = obj.getString("type")
        if (type.lowercase(Locale.getDefault())!="multilinestring") throw Exception("Invalid JSON Object")
        val coordinates = obj.getJSONArray("coordinates")
        for (i in 0 until coordinates.length()){
            // Each part gets its own list, which LineString then copies with addAll.
            val points = ArrayList<Point2>()
            val part = coordinates.getJSONArray(i)
            for (j in 0 until part.length()){
                val point = part.getJSONArray(j)
                val longitude = point.getDouble(0)
                val latitude = point.getDouble(1)
                // A position with only two values gets elevation 0.0.
                val elevation = if (point.length()==3) point.getDouble(2) else 0.0
                points.add(Point2(longitude, latitude, elevation))
            }
            lineStrings.add(LineString(points))
        }
    }
}
