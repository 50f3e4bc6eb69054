/*
 * A single position stored as longitude, latitude and elevation. It is built either from three
 * numbers or from a Point JSON object.
 */
package geojson2

import geo.LatLng
import java.util.Locale
import org.json.JSONObject

class Point2 : Geometry {
    private val longitude: Double
    private val latitude: Double
    private val elevation: Double
    /**
     * LatLng takes latitude first, so the stored GeoJSON order, longitude first, is swapped here.
     */
    fun toLatLng() = LatLng(latitude, longitude)
    /**
     * Arguments come longitude first, in GeoJSON position order, which is how every parser in this
     * package calls it.
     */
    constructor(lon:Double, lat:Double, elv:Double){
        latitude = lat
        longitude = lon
        elevation = elv
    }
    constructor(obj:JSONObject) {
        val type = obj.getString("type")
        if (type.lowercase(Locale.getDefault()) != "point") throw Exception("Invalid JSON Object")
        val coordinates = obj.getJSONArray("coordinates")
        longitude = coordinates.getDouble(0)
        latitude = coordinates.getDouble(1)
        elevation = if (coordinates.length() == 3) coordinates.getDouble(2) else 0.0
    }
}
