/*
 * Pairs one parsed geometry with its feature's properties object, which is kept private.
 */
package geojson2

import org.json.JSONObject

class Feature(val geometry: Geometry, private val properties:JSONObject)
