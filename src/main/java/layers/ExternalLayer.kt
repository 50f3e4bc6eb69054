/*
 * Defines the abstract base for external map layers, whose stacking order is stored in the
 * external_layers table of the current project database. The zIndex property reads and writes that
 * table, keyed by subtitle. The companion gathers layers from every source kind, sorts them from
 * highest to lowest stored index, then rewrites each index so the sequence is contiguous above
 * 9000. Subclasses supply the path, source type, delete and save.
 */
package layers

import android.content.ContentValues
import app.attributes.MapLayer
import app.attributes.SourceType
import app.mbtiles.MbtilesLayer
import geojson2.ExternalLayer as GeoJsonLayer
import geopackage.GpkgLayer
import app.migration.Project
import app.shapefile.ShapefileLayer
import app.util.getIntOrDefault
import app.wms.ExternalLayer as WmsLayer

abstract class ExternalLayer : MapLayer() {

    // Orders layers from the highest z-index to the lowest
    private class ZIndexComparator : Comparator<ExternalLayer> {
        override fun compare(a: ExternalLayer, b: ExternalLayer): Int {
            // Arguments are swapped, so higher z-index values sort first.
            return compareValues(b.zIndex, a.zIndex)
        }
    }

    abstract val fullPath: String

    abstract val sourceType: SourceType

    abstract fun deleteFromDb()

    abstract fun save()


    var zIndex: Int
        get() {
            val query = "SELECT z_index FROM external_layers WHERE uuid=?"
            // With no open project the cursor is null and the 9000 fallback is returned.
            val cursor = Project.current()?.database()?.rawQuery(query, arrayOf(subtitle))
            // Fallback when the layer has no stored row
            var zIndex = 9000
            if (cursor != null && cursor.moveToFirst()) {
                zIndex = cursor.getIntOrDefault("z_index")
            }
            cursor?.close()
            return zIndex
        }
        set(value) {
            val cv = ContentValues()
            cv.put("z_index", value)
            // An update touches only an existing row, so a layer with no stored row keeps no
            // value.
            Project.current()?.database()?.update(
                "external_layers", cv, "uuid=?", arrayOf(subtitle)
            )
        }

    companion object {
        fun getAllLayers(): ArrayList<ExternalLayer> {
            val layers = ArrayList<ExternalLayer>()
            layers.addAll(MbtilesLayer.getAllLayers())
            layers.addAll(ShapefileLayer.listAll())
            layers.addAll(GeoJsonLayer.loadAll())
            layers.addAll(GpkgLayer.loadAll())
            layers.addAll(WmsLayer.loadAll())
            layers.addAll(XyzLayer.loadXyzLayers())
            if (layers.size > 1) layers.sortWith(ZIndexComparator())
            // Renumber the sorted layers so the topmost one keeps the highest index
            for (i in layers.indices) {
                // Example: three layers get 9003, 9002 and 9001 in sorted order, and each
                // assignment issues one database update.
                layers[i].zIndex = 9000 + layers.size - i
            }
            return layers
        }

        fun getLayerCount(): Int {
            val query = "SELECT count(*) from external_layers;"
            val cursor = Project.current()?.rawQuery(query)
            var count = 0
            if (cursor != null) {
                // A count(*) query always yields exactly one row, so the cursor can be read
                // without checking.
                cursor.moveToFirst()
                count = cursor.getInt(0)
                cursor.close()
            }
            return count
        }
    }
}
