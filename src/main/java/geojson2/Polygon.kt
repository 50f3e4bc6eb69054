/*
 * Holds one outer ring and any number of inner rings of points. One constructor copies lists
 * prepared by MultiPolygon, and the other parses a Polygon JSON object.
 */
package geojson2

import java.util.Locale
import org.json.JSONObject

class Polygon: Geometry {
    val outerRing = ArrayList<Point2>()
    val innerRings = ArrayList<ArrayList<Point2>>()
    constructor(outerRing:ArrayList<Point2>, innerRings:ArrayList<ArrayList<Point2>>){
        // The given lists are copied, so later changes to the caller's lists do not affect this
        // polygon.
        this.outerRing.addAll(outerRing)
        this.innerRings.addAll(innerRings)
    }
    constructor(obj:JSONObject){
        val type = obj.getString("type")
        if (type.lowercase(Locale.getDefault())!="polygon") throw Exception("Invalid JSON Object")
        val coordinates = obj.getJSONArray("coordinates")
        for (i in 0 until coordinates.length()){
            val ring = ArrayList<Point2>()
            val r = coordinates.getJSONArray(i)
            for (j in 0 until r.length()){
                val point = r.getJSONArray(j)
                val longitude = point.getDouble(0)
                val latitude = point.getDouble(1)
                val elevation = if (point.length()==3) point.getDouble(2) else 0.0
                ring.add(Point2(longitude, latitude, elevation))
            }
            // Index 0 is the outer ring and later arrays are holes. For example, coordinates
            // [[outer], [hole]] give one inner ring, and an empty coordinates array leaves both
            // lists empty.
            if (i==0) {
                outerRing.addAll(ring)
            }else{
                innerRings.add(ring)
            }
        }
    }
}
