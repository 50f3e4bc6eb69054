/*
 * Holds an ordered list of points. It is built either from points that are already parsed, as
 * MultiLineString does, or directly from a LineString JSON object.
 */
package geojson2

import java.util.Locale
import org.json.JSONObject

class LineString: Geometry {
    val points = ArrayList<Point2>()
    constructor(pts:ArrayList<Point2>){
        points.addAll(pts)
    }
    constructor(obj:JSONObject){
        val type = obj.getString("type")
        // The constructor checks the type again, so calling it directly with any other object
        // throws.
        if (type.lowercase(Locale.getDefault())!="linestring") throw Exception("Invalid JSON Object")
        val coordinates = obj.getJSONArray("coordinates")
        for (i in 0 until coordinates.length()){
            val point = coordinates.getJSONArray(i)
            val longitude = point.getDouble(0)
            val latitude = point.getDouble(1)
            // A position is read as longitude then latitude. For example, [10.5, 52.1] gives
            // elevation 0.0, and so does any position whose length is not exactly 3.
            val elevation = if(point.length()==3) point.getDouble(2) else 0.0
            points.add(Point2(longitude, latitude, elevation))
        }
    }
}
