/*
 * Presents a shapefile as a single-table layer on top of GeoPackageLayer, with the empty string as
 * its only table name. The constructor checks that the .shp and .dbf siblings exist and records
 * problems in status and loadFailed. It also reads projection text from the .prj file, or from the
 * .qpj file if there is no .prj. Reading isReadOnly does the actual load: it runs
 * ShpFeatureReader, then stores the geometry type, the features and the DBF attribute table under
 * the empty key, which getDistinctValues later reads. The companion object builds layers from rows
 * of the external_layers table.
 */
package app.shapefile

import app.attributes.SourceType
import app.migration.Project
import app.util.Proj4Transformer
import app.util.StorageHelper
import app.util.getBooleanValue
import app.util.getIntOrDefault
import app.util.getStringOrEmpty
import java.io.File
import java.util.Locale
import java.util.UUID
import layers.GeoPackageLayer

/** Represents an ESRI shapefile layer that is read directly from its .shp, .dbf and .prj/.qpj files.
 */
class ShapefileLayer(uuid:String = UUID.randomUUID().toString(), name:String, fullPath:String, active:Boolean, z_index:Int) :
    GeoPackageLayer(uuid, name, fullPath, active, z_index, "") {
    override val sourceType = SourceType.SHAPEFILE

    /**
     * Each sibling path removes ".shp" from fullPath and appends its own extension, so both
     * "/maps/roads.shp" and "/maps/roads" give "/maps/roads.dbf" for dbfFile.
     */
    val shpFile: File
        get() { val fullPath = fullPath.replace(".shp","") + ".shp"
                return File(fullPath) }

    val dbfFile: File
        get() {
            val fullPath = fullPath.replace(".shp","") + ".dbf"
            return File(fullPath) }

    val prjFile: File
        get() {
            val fullPath = fullPath.replace(".shp","") + ".prj"
            return File(fullPath) }

    val qpjFile: File
        get() {
            val fullPath = fullPath.replace(".shp","") + ".qpj"
            return File(fullPath) }

    /**
     * Set by init: this holds the .prj text, or the .qpj text when no .prj exists, and stays empty
     * otherwise.
     */
    private var prjText = ""
    /**
     * This stays true for empty projection text. Otherwise it takes the result of
     * Proj4Transformer.isRoundTripValid.
     */
    private var isWgs84 = true

    /**
     * Every access resets status and reloads both the shapefile and the DBF. The result is true
     * only after a successful load.
     */
    override val isReadOnly: Boolean
        get() {
            // loadFailed set to true marks a failed or missing load; the layer is then reported
            // as not viewable.
            if ( loadFailed ) return false
            status = ""

            // check requirements
            if (!prjFile.exists() && !qpjFile.exists()) {
                status += "PRJ file not found. Assuming EPSG:4326.\r\n"
            }
            try {
                // The projection text is passed only when isWgs84 is false. Otherwise the reader
                // gets null.
                val sfr = ShpFeatureReader(this, shpFile, if (isWgs84) null else prjText)
                var ok = sfr.load()
                if (!ok) {
                    loadFailed = true
                    status += sfr.log
                    return false
                } else { // ok
                    geometryTypes[""] = sfr.geometryType
                    stylesByTable[""] = sfr.features
                    // DbfReader gives an empty table instead of throwing when the DBF cannot be
                    // read, so a bad DBF still leaves the layer viewable with no attributes.
                    tableDataByName[""] = DbfReader(dbfFile).toTable()
                }
                return true // can view
            } catch (e: Exception) {
                // Any exception is treated as no data without setting loadFailed, so the next
                // read tries again.
                return false // no data
            }
        }

    init {
        // set defaults
        loadFailed = false
        status = ""
        // single layer
        tableNames.add("")
        activeTables.add("")

        try {
            if (!shpFile.exists()) {
                loadFailed = true
                status += "SHP file not found.\r\n"
            }
            if (!dbfFile.exists()) {
                loadFailed = true
                status += "DBF file not found.\r\n"
            }
            if (!prjFile.exists() && !qpjFile.exists()) {
                status += "PRJ file not found. Assuming EPSG:4326.\r\n"
            }
            // The projection is read only when both the .shp and .dbf files were found.
            if ( !loadFailed ) {
                prjText = ""
                if (prjFile.exists()) prjText = StorageHelper.readFileText(prjFile.absolutePath) ?: ""
                else if (qpjFile.exists()) prjText = StorageHelper.readFileText(qpjFile.absolutePath) ?: ""
                isWgs84 = if ( prjText.isEmpty() ) true else Proj4Transformer.isRoundTripValid(prjText)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception while checking files or reading the projection marks the layer as
            // failed.
            loadFailed = true
        }
    } // end init

    // distinct values of one attribute column of the loaded DBF table
    override fun getDistinctValues(tableName:String,field:String):ArrayList<String> {
        // Values are compared by toString and kept in first-seen order, so rows A, B, A give [A,
        // B]. Before isReadOnly has loaded the table, the lookup misses and the result is empty.
        val values:ArrayList<String> = ArrayList()
        if ( loadFailed ) return values //  ie. loading failed

        val table = tableDataByName[tableName] ?: return values

        // get the index of the matching column
        val columnIndex:Int = table.columnNames.indexOf(field)
        if ( columnIndex < 0 ) return values

        for (row in table.rows) {
            if (!values.contains(row[columnIndex].toString())) values.add(row[columnIndex].toString())
        }
        return values
    } // end method

    companion object {
        /**
         * Returns stored shapefile layers in ascending z_index order. Without a project or
         * database, the cursor is null and the list is empty.
         */
        fun listAll(): ArrayList<ShapefileLayer> {
            val list = ArrayList<ShapefileLayer>()
            // read the stored shapefile layers whose files exist
            val project = Project.getInstance()
            val db = project?.getDatabase()
            val c = db?.rawQuery(
                "SELECT * FROM external_layers WHERE source_type=? ORDER BY z_index ASC;",
                arrayOf(SourceType.SHAPEFILE.value)
            )
            if (c != null && c.moveToFirst()) {
                do {
                    var fullPath = c.getStringOrEmpty("full_path")
                    // The extension check ignores case, so a path ending in ".SHP" is left
                    // unchanged.
                    if (!fullPath.lowercase(Locale.getDefault()).endsWith(".shp")) fullPath += ".shp"
                    val file = File(fullPath)
                    // Inside do-while, continue jumps to the moveToNext condition, so a missing
                    // file skips only that row.
                    if ( !file.exists() ) continue
                    list.add(
                        ShapefileLayer(
                            c.getStringOrEmpty("uuid"),
                            c.getStringOrEmpty("name"),
                            c.getStringOrEmpty("full_path"),
                            c.getBooleanValue("active"),
                            c.getIntOrDefault("z_index")
                        )
                    )
                } while (c.moveToNext())
            }
            c?.close()
            return list
        } // end method listing

        fun findByUuid(uuid: String): ShapefileLayer? {
            // uniqueness is across the combined layer types
            val project = Project.getInstance()!!
            val db = project.getDatabase()
            val c = db.rawQuery(
                "SELECT * FROM external_layers WHERE source_type=? AND uuid=?",
                arrayOf(SourceType.SHAPEFILE.value,uuid)
            )
            // Only the first matching row is used, and the cursor is closed on both branches.
            return if (c.moveToFirst()) {
                val layer = ShapefileLayer(
                    uuid = c.getStringOrEmpty("uuid"),
                    name = c.getStringOrEmpty("name"),
                    fullPath = c.getStringOrEmpty("full_path"),
                    active = c.getBooleanValue("active"),
                    z_index = c.getIntOrDefault("z_index")
                );
                c.close()
                layer
            } else {
                c.close()
                null
            }
        } // end method
    } // end object
}
