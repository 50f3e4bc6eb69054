/*
 * Represents a tile layer stored in external_layers with the XYZ source type, keeping a tile
 * provider built from its uuid, path and cache flag. save replaces the row and rebuilds the
 * provider, while deleteFromDb clears the provider's cache before removing the row. loadXyzLayers
 * creates one instance per stored XYZ row, in ascending z-index order.
 */
package layers

import android.content.ContentValues
import app.attributes.SourceType
import app.migration.Project
import map.tiles.MbTilesProvider
import app.util.getBooleanValue
import app.util.getIntOrDefault
import app.util.getStringOrEmpty
import java.util.UUID

class XyzLayer(
    uuid: String = UUID.randomUUID().toString(),
    name: String,
    fullPath: String,
    active: Boolean,
    cache: Boolean,
    zIndex: Int
): ExternalLayer() {

    override var title: String

    override var subtitle: String

    override var isVisible: Boolean

    override val sourceType = SourceType.XYZ

    override var fullPath: String

    var tileCache: MbTilesProvider

    var isCache = cache

    init {
        subtitle = uuid
        title = name
        this.fullPath = fullPath
        isVisible = active
        // This setter updates an existing row only, so a new layer's index is persisted only when
        // save runs.
        this.zIndex = zIndex
        // This must run after subtitle and fullPath are assigned, because the provider is built
        // from both.
        tileCache = MbTilesProvider(subtitle, this.fullPath, cache)
    }

    override fun deleteFromDb() {
        tileCache.clearCache()
        val db = Project.current()!!.database()
        db.execSQL("DELETE FROM external_layers WHERE uuid=?", arrayOf(subtitle))
    }

    override fun save() {
        val cv = ContentValues()
        cv.put("uuid", subtitle)
        cv.put("name", title)
        cv.put("source_type", SourceType.XYZ.dbValue())
        cv.put("full_path", fullPath)
        cv.put("z_index", zIndex)
        cv.put("active", isVisible)
        cv.put("cache", isCache)
        // Deleting and inserting replaces the whole row; the cached tiles are kept.
        Project.current()!!.database().execSQL("DELETE FROM external_layers WHERE uuid=?", arrayOf(subtitle))
        // Start a provider matching the current path and cache setting
        tileCache = MbTilesProvider(subtitle, fullPath, isCache)
        Project.current()!!.database().insert("external_layers",null, cv)
    }

    companion object {
        fun loadXyzLayers(): ArrayList<XyzLayer> {
            val layers = ArrayList<XyzLayer>()
            val db = Project.current()?.database()
            val cursor = db?.rawQuery(
                "SELECT * FROM external_layers WHERE source_type=? " +
                    "ORDER BY z_index ASC;",
                arrayOf(SourceType.XYZ.dbValue())
            )
            // With no open project or no matching rows, an empty list is returned.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val uuid = cursor.getStringOrEmpty("uuid")
                    val name = cursor.getStringOrEmpty("name")
                    val fullPath = cursor.getStringOrEmpty("full_path")
                    val active = cursor.getBooleanValue("active")
                    val zIndex = cursor.getIntOrDefault("z_index")
                    val cache = cursor.getBooleanValue("cache")
                    // The constructor's zIndex assignment writes the loaded value back to the same
                    // row.
                    layers.add(XyzLayer(uuid, name, fullPath, active, cache, zIndex))
                } while (cursor.moveToNext())
            }
            cursor?.close()
            return layers
        }
    }
}
