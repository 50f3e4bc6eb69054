/*
 * Represents a GeoJSON file registered as a map layer in the current project's external_layers
 * table. loadAll reads the rows of GeoJSON source type in z_index order, adds a missing extension
 * to each path, skips files that do not exist and builds one layer per remaining row. isVisible is
 * delegated to the mutable active flag, so toggling visibility changes what save writes.
 * getFeatures builds a new parser on each call, so the file is read and parsed every time.
 * deleteFromDb and save both dereference the current project with !!, so they need one to be open.
 */
package geojson2

import android.content.ContentValues
import android.database.Cursor
import app.attributes.SourceType
import app.migration.Project
import app.util.getBooleanValue
import app.util.getIntOrDefault
import app.util.getStringOrEmpty
import java.io.File
import java.util.Locale
import java.util.UUID
import layers.LayerStyle

class ExternalLayer(val uuid: String = UUID.randomUUID().toString(),
                    var name: String,
                    override val fullPath: String,
                    var active: Boolean,
                    zIndex: Int)
    : layers.ExternalLayer() {
    /**
     * zIndex is a plain constructor parameter rather than a property, so it is copied into the
     * inherited zIndex here.
     */
    init {
        this.zIndex = zIndex
    }
    override val sourceType = SourceType.GEOJSON
    override val title get() = name
    override val subtitle get() = uuid
    override var isVisible: Boolean by ::active
    /**
     * Style options are loaded once at construction, keyed by this layer's uuid.
     */
    val options = LayerStyle.load(uuid, "")
    companion object ExternalLayerStore {
        fun loadAll(): ArrayList<ExternalLayer> {
            val layers = ArrayList<ExternalLayer>()
            // When no project is current the cursor is null, no rows are read and an empty list is
            // returned.
            val cursor: Cursor? = Project.current()?.database?.rawQuery("SELECT * FROM external_layers WHERE source_type=? ORDER BY z_index ASC;",
                    arrayOf(SourceType.GEOJSON.value))
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    var fullPath = cursor.getStringOrEmpty("full_path")
                    // The extension is appended when missing; the extended path is used for the
                    // existence check and passed below.
                    if (!fullPath.lowercase(Locale.getDefault()).endsWith(".geojson")) { fullPath += ".geojson" }
                    // Inside a do-while, continue jumps to the loop condition, so moveToNext still
                    // runs and the cursor advances past the skipped row.
                    if (!File(fullPath).exists()) continue
                    layers.add(ExternalLayer(
                            cursor.getStringOrEmpty("uuid"),
                            cursor.getStringOrEmpty("name"),
                            fullPath,
                            cursor.getBooleanValue("active"),
                            cursor.getIntOrDefault("z_index")
                    ))
                } while (cursor.moveToNext())
            }
            cursor?.close()
            return layers
        }
    }
    fun getFeatures():ArrayList<Feature>{
        return GeoJsonParser(fullPath).features
    }
    val fileName get() = File(fullPath).name
    override fun deleteFromDb() {
        Project.current()!!.database.execSQL("DELETE FROM external_layers WHERE uuid=?", arrayOf(uuid))
    }

    override fun save() {
        val values = ContentValues()
        values.put("uuid", uuid)
        values.put("name", name)
        values.put("source_type", SourceType.GEOJSON.value)
        values.put("full_path", fullPath)
        values.put("z_index", zIndex)
        values.put("active", active)
        // Deleting by uuid first turns save into an upsert, so an existing row is replaced instead
        // of duplicated.
        deleteFromDb()
        Project.current()!!.database.insert("external_layers", null, values)
    }
}
