/*
 * Holds a table-based layer's name, visibility and z-index, plus per-table metadata that
 * subclasses fill in: table names, geometry types, style features and row data. save writes one
 * external_layers row whose gpkg_layers column joins the active table names with "||", and the
 * constructor splits that string back apart. getStyles hands out style features stamped with the
 * layer's visibility and z-index. reload copies those three values from a freshly looked-up layer
 * with the same uuid.
 */
package layers

import android.content.ContentValues
import app.attributes.GeometryType
import geopackage.GpkgLayer
import app.migration.Project
import app.overlay.Feature
import app.shapefile.ShapefileLayer

/**
 * Base class for table-based external layers such as shapefiles and GeoPackages.
 */
abstract class GeoPackageLayer(
    private val uuid: String,
    name: String,
    override val fullPath: String,
    active: Boolean,
    zIndex: Int,
    active_tables: String
) : ExternalLayer() {

    final override var title: String

    override val subtitle get() = uuid

    final override var isVisible: Boolean

    var tableNames = ArrayList<String>()
        private set
    /**
     * Parsing trims entries and drops blank ones, so "roads || rivers||" yields [roads, rivers]
     * and an empty string yields an empty list.
     */
    @set:JvmName("assignActiveTables")
    var activeTables = ArrayList(active_tables.split("||").map {it.trim()}
        .filter {it.isNotBlank()})
    var geometryTypes = HashMap<String, GeometryType>()
        private set
    var stylesByTable = HashMap<String, ArrayList<Feature>>()
        private set
    var tableDataByName = HashMap<String, Table2>()
        private set
    var loadFailed = false
    val isLoadFailed get() = loadFailed

    var status = ""
    val ErrorMessage get() = status

    init {
        title = name
        isVisible = active
        // The zIndex setter writes to the database at once, and it only changes a row that already
        // exists.
        this.zIndex = zIndex
    }

    override fun deleteFromDb() {
        val db = Project.current()!!.database()
        db.execSQL("DELETE FROM external_layers WHERE uuid=?", arrayOf(subtitle))
    }

    override fun save() {
        val cv = ContentValues()
        cv.put("uuid", subtitle)
        cv.put("name", title)
        cv.put("source_type", sourceType.dbValue())
        cv.put("full_path", fullPath)
        cv.put("z_index", zIndex)
        cv.put("active", isVisible)
        cv.put("gpkg_layers", activeTables.joinToString("||"))
        // Deleting first and then inserting replaces the whole row for this uuid.
        deleteFromDb()
        Project.current()!!.database().insert("external_layers",null, cv)
    }

    fun getStyles(): ArrayList<Feature> {
        return ArrayList<Feature>().apply {
            for (table in stylesByTable.keys) {
                // A table's features are shown only when the table is active and the whole layer
                // is visible.
                val active = activeTables.contains(table) && isVisible
                for (inStyle in stylesByTable[table]!!) {
                    inStyle.isVisible = active
                    inStyle.zIndex = zIndex
                    add(inStyle)
                }
            }
        }
    }

    fun getGeometryType(tableName: String): GeometryType {
        // Tables with no recorded geometry type are treated as points.
        return geometryTypes[tableName] ?: GeometryType.POINT
    }

    abstract fun getDistinctValues(tableName: String, field: String): ArrayList<String>

    abstract val isReadOnly: Boolean

    fun createTableStyle(tableName: String): TableStyle {
        return TableStyle(this, tableName)
    }

    fun reload() {
        // Throws if neither the shapefile nor the GeoPackage lookup finds this uuid.
        val reloadedLayer = findLayer(subtitle)!!
        this.title = reloadedLayer.title
        this.isVisible = reloadedLayer.isVisible
        this.zIndex = reloadedLayer.zIndex
    }

    companion object {
        fun findLayer(uuid: String): GeoPackageLayer? {
            // Shapefiles are searched before GeoPackages, so a match there wins.
            return ShapefileLayer.findByUuid(uuid) ?:
            GpkgLayer.findByUuid(uuid) ?: return null
        }
    }
}
