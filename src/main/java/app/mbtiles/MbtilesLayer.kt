/*
 * Keeps an MBTiles tile layer as one row of external_layers in the current project's database.
 * save() rewrites the row by deleting it and inserting it again under the same uuid.
 * getAllLayers() rebuilds one layer from each row of the MBTILES source type, in rising z-index
 * order. The map draws the layer by opening fullPath as a tile store.
 */
package app.mbtiles

import android.content.ContentValues
import app.attributes.SourceType
import app.migration.Project
import app.util.getBooleanValue
import app.util.getIntOrDefault
import app.util.getStringOrEmpty
import layers.ExternalLayer
import java.util.UUID

/**
 * An .mbtiles file shown as a tile layer; its tiles are read through map.tiles.MbTilesStore.
 * The layer is a row in external_layers keyed by uuid, which is also its subtitle.
 */
class MbtilesLayer(
    uuid: String = UUID.randomUUID().toString(),
    name: String,
    val filePath: String,
    override var isVisible: Boolean,
    zIndex: Int
) : ExternalLayer() {

    override val title: String = name

    override val subtitle: String = uuid

    override val fullPath: String
        get() = filePath

    override val sourceType = SourceType.MBTILES

    init {
        // zIndex is inherited from ExternalLayer and assigned here from the constructor argument.
        this.zIndex = zIndex
    }

    override fun deleteFromDb() {
        // This needs an open project, or the !! throws.
        Project.current()!!.database().execSQL("DELETE FROM external_layers WHERE uuid=?", arrayOf(subtitle))
    }

    override fun save() {
        val cv = ContentValues()
        cv.put("uuid", subtitle)
        cv.put("name", title)
        cv.put("source_type", sourceType.dbValue())
        cv.put("full_path", fullPath)
        cv.put("z_index", zIndex)
        cv.put("active", isVisible)
        // Deleting before inserting keeps one row per uuid, so saving an edited layer replaces its
        // row instead of adding a second one.
        deleteFromDb()
        Project.current()!!.database().insert("external_layers", null, cv)
    }

    companion object {
        fun getAllLayers(): ArrayList<MbtilesLayer> {
            val layers = ArrayList<MbtilesLayer>()
            // With no open project the cursor is null and an empty list is returned.
            val cursor = Project.current()?.database()?.rawQuery(
                "SELECT * FROM external_layers WHERE source_type=? ORDER BY z_index ASC;",
                arrayOf(SourceType.MBTILES.dbValue())
            )
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    layers.add(MbtilesLayer(
                        cursor.getStringOrEmpty("uuid"),
                        cursor.getStringOrEmpty("name"),
                        cursor.getStringOrEmpty("full_path"),
                        cursor.getBooleanValue("active"),
                        cursor.getIntOrDefault("z_index")
                    ))
                } while (cursor.moveToNext())
            }
            // The cursor is closed whether or not it had any rows.
            cursor?.close()
            return layers
        }
    }
}
