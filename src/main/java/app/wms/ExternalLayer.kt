/*
 * Represents one WMS layer configured in the project and stores it as a row of the external_layers
 * table, keyed by uuid. A layer comes either from the constructor or from loadAll, which reads
 * every WMS row in ascending z_index order. save rewrites the layer's row and deleteFromDb removes
 * it. Both require a current Project instance.
 */
package app.wms

import android.content.ContentValues
import android.database.Cursor
import app.attributes.SourceType
import app.migration.Project
import app.util.getBooleanValue
import app.util.getIntOrDefault
import app.util.getStringOrEmpty
import map.tiles.WmsTileProvider
import java.util.UUID

class ExternalLayer(
    var uuid: String = UUID.randomUUID().toString(),
    var name: String,
    var wmsLayerName: String,
    override var fullPath: String,
    active: Boolean,
    cached: Boolean,
    zIndex: Int): layers.ExternalLayer() {
    override val sourceType: SourceType = SourceType.WMS

    init {
        // The constructor value goes into the z-order field inherited from the base layer, which
        // save later writes as z_index.
        this.zIndex = zIndex
    }

    var isCached: Boolean = cached
    override var isVisible: Boolean = active

    /**
     * Declared after isCached so the cached flag is already set when the provider is built. Later
     * changes to uuid, fullPath, wmsLayerName or isCached do not reach this provider unless config
     * is replaced.
     */
    var config = WmsTileProvider(subtitle, fullPath, wmsLayerName, isCached)

    override val title: String get() {
        return name
    }

    override val subtitle: String get() {
        return uuid
    }

    override fun deleteFromDb() {
        val db = Project.getInstance()!!.getDatabase()
        db.execSQL(
            "DELETE FROM external_layers WHERE uuid=?",
            arrayOf(subtitle)
        )
    }

    override fun save() {
        val row = ContentValues()
        row.put("uuid", subtitle)
        row.put("name", title)
        row.put("source_type", SourceType.WMS.getId())
        row.put("full_path", fullPath)
        row.put("wms_layer_name", wmsLayerName)
        row.put("z_index", zIndex)
        row.put("cache", isCached)
        row.put("active", isVisible)
        // Deleting any row with this uuid before inserting makes save an insert-or-replace, so
        // saving the same layer twice leaves a single row.
        deleteFromDb()
        Project.getInstance()!!.getDatabase().insert("external_layers", null, row)
    }


    companion object {
        fun loadAll(): ArrayList<ExternalLayer> {
            val layers = ArrayList<ExternalLayer>()
            // Without a current project the query is skipped and an empty list is returned.
            val db = Project.getInstance()?.getDatabase()
            val c: Cursor? = db?.rawQuery(
                "SELECT * FROM external_layers WHERE source_type=? ORDER BY z_index ASC;",
                arrayOf(SourceType.WMS.getId())
            )
            if (c != null && c.moveToFirst()) {
                do {
                    val uuid = c.getStringOrEmpty("uuid")
                    val name = c.getStringOrEmpty("name")
                    val fullPath = c.getStringOrEmpty("full_path")
                    val wmsLayers = c.getStringOrEmpty("wms_layer_name")
                    val active = c.getBooleanValue("active")
                    val cached = c.getBooleanValue("cache")

                    val index = c.getIntOrDefault("z_index")

                    val ext = ExternalLayer(uuid, name, wmsLayers, fullPath, active, cached, index)

                    layers.add(ext)
                } while (c.moveToNext())
            }
            c?.close()
            return layers
        }
    }
}
