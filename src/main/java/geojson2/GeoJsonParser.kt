/*
 * Reads and parses a GeoJSON file at construction and fills features as a flat list. parse
 * recurses from a FeatureCollection into each of its elements. Each Feature adds one entry when
 * its geometry type is recognised.
 */
package geojson2

import android.util.Log
import app.util.StorageHelper
import java.util.Locale
import org.json.JSONObject

class GeoJsonParser(file:String) {
    val features = ArrayList<Feature>()
    private val root:JSONObject
    init{
        Log.e("JSONFILE", file)
        // If readFileText returns null, the empty string makes the JSONObject constructor throw,
        // so construction fails instead of giving an empty list.
        root = JSONObject(StorageHelper.readFileText(file)?: "")
        parse(root)
    }

    fun parse(jo: JSONObject){
        val type = jo.getString("type")
        // Any other root type, such as a bare geometry object, matches neither branch and adds
        // nothing.
        when (type.lowercase(Locale.getDefault())) {
            "featurecollection"->{
                val arr = jo.getJSONArray("features")
                for (i in 0 until arr.length()) {
                    val e = arr.getJSONObject(i)
                    parse(e)
                }
            }
            "feature"-> {
                val geometry = jo.getJSONObject("geometry")
                // A properties member that is null or absent makes getJSONObject throw, which
                // aborts the whole parse.
                val properties = jo.getJSONObject("properties")
                val g = Geometry.create(geometry)
                // create returns null for unrecognised geometry types, and such features are
                // dropped.
                g?.let { obj->
                    features.add(Feature(obj, properties))
                }
            }
        }
    }
}
