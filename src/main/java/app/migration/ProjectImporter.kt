/*
 * Copies features and their points from a named source project into matching layers. run first
 * builds a map from source layer ids to destination layer ids, then walks every source feature and
 * saves only those whose layer was matched, with the layer id rewritten. Calling remapFeatures
 * without matchLayers first would import nothing, because the map would still be empty.
 */
package app.migration

import app.attributes.Feature
import app.attributes.FeatureLayer
import app.attributes.TrackPoint
import app.util.getLongValue
import app.util.getStringOrEmpty

class ProjectImporter(
    sourceProjectName: String
) {

    private val database = Project(sourceProjectName)

    /**
     * Keys and values are layer subtitles; a key is compared with a feature's layer_id column.
     */
    private val layerIdMap = HashMap<String, String>()

    private fun matchLayers() {

        val destLayers = FeatureLayer.getAllLayers()

        val c = database
            .getDatabase()
            .rawQuery("SELECT * FROM feature_layers", null)

        if (c != null && c.moveToFirst()) {

            do {

                val srcLayer = FeatureLayer.fromCursor(c)!!

                var match: FeatureLayer? = null

                // A layer matches only when title, group name and geometry type are all equal; the
                // first such destination wins, and unmatched source layers get no entry.
                for (dest in destLayers) {
                    if (dest.title == srcLayer.title &&
                        dest.groupName == srcLayer.groupName &&
                        dest.geomType == srcLayer.geomType
                    ) {
                        match = dest
                        break
                    }
                }

                if (match != null) {
                    layerIdMap[srcLayer.subtitle] = match.subtitle
                }

            } while (c.moveToNext())
        }

        c?.close()
    }

    private fun loadPoints(fid: String): ArrayList<TrackPoint> {

        val points = ArrayList<TrackPoint>()

        val c = database
            .getDatabase()
            .rawQuery(
                "SELECT * FROM points WHERE fid=? ORDER BY seq asc;",
                arrayOf(fid)
            )

        if (c.moveToFirst()) {
            do {
                points.add(TrackPoint.fromCursor(c))
            } while (c.moveToNext())
        }

        c.close()

        // renumber the sequence so it runs 0..n-1 without gaps
        for (i in points.indices) {
            // For example, stored seq values 3, 5, 9 become 0, 1, 2; rows already arrive sorted by
            // seq, so their order is kept.
            if (points[i].seq != i) {
                points[i].seq = i
            }
        }

        return points
    }

    private fun remapFeatures() {

        val c = database
            .getDatabase()
            .rawQuery("SELECT rowid, * FROM features", null)

        if (c != null && c.moveToFirst()) {

            do {

                val f = Feature(
                    rowId = getLongValue(c, "rowid"),
                    id = getStringOrEmpty(c, "uuid"),
                    layerId = getStringOrEmpty(c, "layer_id"),
                    name = getStringOrEmpty(c, "name"),
                    remarks = getStringOrEmpty(c, "remarks")
                )

                val newLayerId = layerIdMap[f.layerId]

                // Features whose layer had no match are skipped.
                if (newLayerId != null) {

                    f.layerId = newLayerId

                    f.save()

                    f.savePoints(loadPoints(f.uuid))

                }

            } while (c.moveToNext())
        }

        c?.close()
    }

    fun run() {
        matchLayers()
        remapFeatures()
    }
}
