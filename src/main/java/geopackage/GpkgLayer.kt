/*
 * A GeoPackage layer stored as a row in the project's external_layers table and backed by a
 * GpkgDatabase. The companion turns those rows into layers. Reading isReadOnly then opens the
 * file, registers every geometry table with an empty style list and attribute table, and loads
 * features for the tables in activeTables. setActiveTables later loads newly chosen tables and
 * empties dropped ones. The maps it fills are inherited and keyed by table name, and a failed load
 * sets loadFailed, which blocks later loads and table changes.
 */
package geopackage

import android.util.Log
import app.attributes.SourceType
import app.migration.Project
import app.util.getBooleanValue
import app.util.getIntOrDefault
import app.util.getStringOrEmpty
import layers.GeoPackageLayer
import layers.Table2
import java.io.File
import java.util.UUID

class GpkgLayer (
    uuid: String = UUID.randomUUID().toString(),
    name: String,
    fullPath: String,
    active: Boolean,
    z_index: Int,
    active_tables: String
) : GeoPackageLayer(uuid, name, fullPath, active, z_index, active_tables) {

    /**
     * Null until isReadOnly opens the file, and reset to null when opening fails.
     */
    private var database: GpkgDatabase? = null
    override val sourceType: SourceType = SourceType.GEOPACKAGE

    init {
        loadFailed = false
        status = ""
    }

    /**
     * Does nothing once loadFailed is set, so after a failed load the active tables cannot
     * change.
     */
    fun setActiveTables (tables: ArrayList<String>) {
        if (loadFailed) return
        // Dropped tables keep their map entries but lose their features and attribute rows.
        for (t in activeTables) {
            if (!tables.contains(t)) {
                val t2 = stylesByTable[t]
                t2?.clear()

                val t3 = tableDataByName[t]
                t3?.rows?.clear()
            }
        }
        // Only newly added tables are read; ones already active keep what they hold. A name the
        // database doesn't list is skipped here yet still ends up in activeTables.
        for (t in tables) {
            if (!activeTables.contains(t)) {
                val db = database ?: continue
                val table = db.tables.firstOrNull { it.tableName == t } ?: continue
                if (db.readTable(table)) {
                    // The !! relies on isReadOnly having created a style list for every table in
                    // the file.
                    stylesByTable[t]!!.clear()
                    stylesByTable[t]!!.addAll(table.features)

                    tableDataByName[t] = table.Attributes
                }
            }
        }
        activeTables = tables
        save()
    }

    companion object FACTORY {
        /**
         * Returns layers in ascending z_index order and skips rows whose file is absent; with no
         * current project the list is empty.
         */
        fun loadAll() : ArrayList<GpkgLayer> {
            val list = ArrayList<GpkgLayer>()
            val project = Project.current()
            val cursor = project?.database?.rawQuery(
                "SELECT * FROM external_layers WHERE source_type=? ORDER BY z_index ASC;",
                arrayOf(SourceType.GEOPACKAGE.value)
            )
            if (cursor != null) {
                if (cursor.moveToFirst())
                    do {
                        // A .gpkg suffix is added to the path when missing, for the check and
                        // the layer alike.
                        var inputFile = cursor.getStringOrEmpty("full_path")
                        if (!inputFile.lowercase().endsWith(".gpkg"))
                            inputFile += ".gpkg"

                        if (File(inputFile).exists()) {
                            val gpkg = GpkgLayer(
                                cursor.getStringOrEmpty("uuid"),
                                cursor.getStringOrEmpty("name"),
                                inputFile,
                                cursor.getBooleanValue("active"),
                                cursor.getIntOrDefault("z_index"),
                                cursor.getStringOrEmpty("gpkg_layers")
                            )
                            list.add(gpkg)
                        }
                    } while (cursor.moveToNext())
            }
            cursor?.close()
            return list
        }
        fun findByUuid(uuid:String) : GpkgLayer? {
            var ret: GpkgLayer? = null
            // Unlike loadAll, this uses the path as stored, with no suffix or existence check, and
            // the !! throws when there is no current project.
            val cursor = Project.current()!!.database.rawQuery("SELECT * FROM external_layers WHERE source_type=? AND uuid=?", arrayOf(SourceType.GEOPACKAGE.value, uuid))
            if (cursor.moveToFirst())
                ret = GpkgLayer(
                    cursor.getStringOrEmpty("uuid"),
                    cursor.getStringOrEmpty("name"),
                    cursor.getStringOrEmpty("full_path"),
                    cursor.getBooleanValue("active"),
                    cursor.getIntOrDefault("z_index"),
                    cursor.getStringOrEmpty("gpkg_layers")
                )
            cursor.close()
            return ret
        }
    }
    /**
     * Reading this property performs the whole load: it closes any earlier database, opens the
     * file again and rebuilds every per-table map, returning true only on success.
     */
    override val isReadOnly: Boolean
        get() {
            // A previous failure set loadFailed, so later calls return false without trying
            // again.
            if (loadFailed)
                return false

            Log.e("GPKG", "Read All")

            try {
                database?.close()
                val gpkg = GpkgDatabase(this, fullPath)
                database = gpkg
                if (!gpkg.open()) {
                    gpkg.close()
                    database = null
                    // loadFailed is set on failure only, which stops further attempts.
                    status += "Error reading GPKG database.\r\n"
                    loadFailed = true
                    return false
                }

                // Every table gets fresh entries, so a reload drops any features loaded before.
                tableNames.clear()
                geometryTypes.clear()
                tableDataByName.clear()
                stylesByTable.clear()
                for (t in gpkg.tables) {
                    tableNames.add(t.tableName)
                    geometryTypes[t.tableName] = t.getGeometryType()
                    tableDataByName[t.tableName] = Table2()
                    stylesByTable[t.tableName] = ArrayList()

                    tableDataByName[t.tableName]!!.Fields.addAll(t.attributeColumns)

                    createTableStyle(t.tableName)
                }

                for (tableName in activeTables) {
                    val table = (database ?: continue).tables.firstOrNull { it.tableName == tableName } ?: continue
                    // The result is ignored. After a failed read the table's lists are empty, so
                    // it adds no features and an attribute table without rows.
                    database?.readTable(table)
                    stylesByTable[tableName]!!.addAll(table.features)
                    tableDataByName[tableName] = table.Attributes
                }

                return true

            } catch (ex: Exception) {
                ex.printStackTrace()
                loadFailed = true
                status += "Error reading GPKG tables.\r\n"
            }

            return false
        }

    /**
     * Returns an empty list for a table this layer hasn't registered or when no database is open;
     * double quotes in both names are doubled for identifier quoting.
     */
    override fun getDistinctValues(tableName: String, field: String): ArrayList<String> {
        val ret = ArrayList<String>()
        if (tableDataByName[tableName] == null)
            return ret

        val cursor = database?.database?.rawQuery("SELECT DISTINCT \"${field.replace("\"", "\"\"")}\" FROM \"${tableName.replace("\"", "\"\"")}\";", null) ?: return ret
        if (cursor.moveToFirst())
            do {
                ret.add(cursor.getString(0))
            } while (cursor.moveToNext())
        cursor.close()
        return ret
    }

}
