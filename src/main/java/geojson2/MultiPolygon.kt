/*
 * Parses a MultiPolygon object into Polygon objects built with their list constructor. Its
 * coordinates nest three levels deep: polygons, then rings, then positions. Within each polygon
 * the first ring is the outer boundary and every later ring is a hole.
 */
package geojson2

import java.util.Locale
import org.json.JSONObject

class MultiPolygon: Geometry {
    val polygons = ArrayList<Polygon>()
    constructor(obj:JSONObject){
        val type = obj.getString("type")
        if (type.lowercase(Locale.getDefault())!="multipolygon") throw Exception("Invalid JSON Object")
        val coordinates = obj.getJSONArray("coordinates")
        for ( p in 0 until coordinates.length()){
            // Both lists are created fresh for each polygon, so rings do not carry over from one
            // polygon to the next.
            val outerRing = ArrayList<Point2>()
            val innerRings = ArrayList<ArrayList<Point2>>()
            val pgn = coordinates.getJSONArray(p)
            for (r in 0 until pgn.length()){
                val ring = ArrayList<Point2>()
                val rng = pgn.getJSONArray(r)
                for (i in 0 until rng.length() ){
                    val coordinate = rng.getJSONArray(i)
                    val longitude = coordinate.getDouble(0)
                    val latitude = coordinate.getDouble(1)
                    val elevation = if(coordinate.length()==3) coordinate.getDouble(2) else 0.0
                    ring.add(Point2(longitude, latitude, elevation))
                }
                // For example, a polygon with three rings gives an outer ring from index 0 and two
                // inner rings. A polygon with no rings gives an empty outer ring.
                if (r==0){
                    outerRing.addAll(ring)
                }else{
                    innerRings.add(ring)
                }
            }
            polygons.add(Polygon(outerRing, innerRings))
        }
    }
}
