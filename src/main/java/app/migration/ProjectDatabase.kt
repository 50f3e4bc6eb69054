/*
 * Opens a project file as an SQLite database through the nested SQLiteOpenHelper and keeps one
 * writable connection in `database`. Opening the file in the constructor runs onCreate for a new
 * file, or onUpgrade when the stored schema version is below `version`. The tables built by
 * onCreate must equal the result of applying every onUpgrade step in turn, so a schema change has
 * to be made in both places. The companion object lists the project files on disk without opening
 * any of them.
 */
package app.migration

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.util.AppDirectories
import java.io.File

class ProjectDatabase(private val context: Context, val projectFile: File) {
    /**
     * Raising this number makes every existing file run onUpgrade on its next open. Each new step
     * needs a matching `if (oldVersion < N)` block.
     */
    private val version = 20

    /**
     * Assigned once in init. The property initializers and the init block run in declaration
     * order, so helper is set to null before init replaces it.
     */
    val database: SQLiteDatabase
    private var helper: DatabaseHelper? = null

    /**
     * The isOpen check means a second call does nothing.
     */
    fun close() {
        if (database.isOpen) {
            database.close()
        }
    }

    /**
     * The file is opened as soon as the object is built, so creation or upgrade happens here and
     * not on first use.
     */
    init {
        helper = DatabaseHelper(context, projectFile, null, version)
        // writableDatabase creates or upgrades the file as needed, calling onCreate or onUpgrade
        // below before it returns.
        database = helper!!.writableDatabase
        // keep the journal in memory
        database.rawQuery("pragma journal_mode=memory;", null)
    }

    ///////////////////////////////////////////////////////////////////////////
    // This class helps open, create, and upgrade the database file.
    ///////////////////////////////////////////////////////////////////////////
    inner class DatabaseHelper(context: Context, file: File, factory: SQLiteDatabase.CursorFactory?, schemaVersion: Int)
        : SQLiteOpenHelper(context, file.absolutePath, factory, schemaVersion) {

        /**
         * Runs only when the file has no schema yet. It is also reused by onUpgrade after the old
         * tables are dropped.
         */
        override fun onCreate(db: SQLiteDatabase) {
            // project info
            db.execSQL("CREATE TABLE project_info(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "attr TEXT, " +
                    "value TEXT);")

            // points
            db.execSQL("CREATE TABLE points(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "uuid TEXT, " +
                    "lat NUMBER," +
                    "lon NUMBER," +
                    "elv NUMBER," +
                    "layer TEXT," +
                    "description TEXT," +
                    "time NUMBER, " +
                    "start_time NUMBER" +
                    ");")

            // layers
            db.execSQL("CREATE TABLE layers(" +
                    "name TEXT," +
                    "srcType TEXT," +
                    "filename TEXT," +
                    "z_index NUMBER," +
                    "active NUMBER," +
                    "path TEXT," +
                    "cache NUMBER," +
                    "sw_origin NUMBER" +
                    ");")

            // polylines
            db.execSQL("CREATE TABLE polylines(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "uuid TEXT, " +
                    "name TEXT," +
                    "layer TEXT," +
                    "description TEXT," +
                    "closed INTEGER" +
                    ")")

            // polyline points
            db.execSQL("CREATE TABLE polyline_points(" +
                    "line_id INTEGER," +
                    "seq INTEGER," +
                    "lat NUMBER," +
                    "lon NUMBER," +
                    "elv NUMBER," +
                    "time NUMBER, " +
                    "start_time NUMBER" +
                    ")")

            // photos
            db.execSQL("CREATE TABLE photos(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "lat NUMBER," +
                    "lon NUMBER," +
                    "elv NUMBER," +
                    "description TEXT," +
                    "filename TEXT" +
                    ");")

            // tracks
            db.execSQL("CREATE TABLE tracks(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "name TEXT," +
                    "color INTEGER," +
                    "description TEXT" +
                    ")")

            // track points
            db.execSQL("CREATE TABLE track_points(" +
                    "line_id INTEGER," +
                    "seq INTEGER," +
                    "lat NUMBER," +
                    "lon NUMBER," +
                    "elv NUMBER," +
                    "time NUMBER" +
                    ")")

            // SHP style
            db.execSQL("CREATE TABLE shp_style(" +
                    "layername TEXT," +
                    "field TEXT," +
                    "value TEXT," +
                    "point_shape TEXT," +
                    "point_color INTEGER," +
                    "line_color INTEGER," +
                    "polygon_color INTEGER," +
                    "line_width INTEGER," +
                    "label_field TEXT" +
                    ")")

            //attribute field list
            db.execSQL("CREATE TABLE attribute_fields(" +
                    "item_layer TEXT," +
                    "field TEXT, " +
                    "data_type TEXT," +
                    "field_choices TEXT" +
                    ");")

            //attribute data
            db.execSQL("CREATE TABLE attribute_data(" +
                    "item_id INTEGER," +
                    "field TEXT, " +
                    "data_type TEXT, " +
                    "value TEXT," +
                    "item_layer TEXT" +
                    ");")

            //data layers
            db.execSQL("CREATE TABLE data_layers(" +
                    "name TEXT," +
                    "data_type TEXT, " +
                    "point_shape TEXT," +
                    "point_color INTEGER," +
                    "line_color INTEGER," +
                    "polygon_color INTEGER," +
                    "line_width INTEGER," +
                    "active INTEGER," +
                    "drawn INTEGER," +
                    "label_field TEXT" +
                    ");")

            //project attributes
            db.execSQL("CREATE TABLE project_attributes(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "attr TEXT, " +
                    "value TEXT);")

            // Insert settings
            var cv = ContentValues()
            // The project_info table is seeded with two attr/value rows.
            cv.put("attr", "ProjectName")
            // The project name comes from the file name, e.g. "farm.renrerel" is stored as "farm".
            cv.put("value", projectFile.nameWithoutExtension)
            // ContentValues is replaced after each insert so the second row does not carry over
            // keys from the first.
            db.insert("project_info", null, cv)
            cv = ContentValues()
            cv.put("attr", "chInterval")
            cv.put("value", 50)
            db.insert("project_info", null, cv)
        }

        /**
         * Except for the first branch, the checks are independent and cumulative. A file at
         * version 9 skips the blocks up to and including `< 9`, then runs `< 10`, `< 11` and so on
         * through `< 20` in order, ending on the current schema.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // versions before 6 are backed up, then all tables are recreated
            if (oldVersion < 6) {
                // Before any table is dropped, the file is copied to "<path>-backup". A failed
                // copy is ignored and the upgrade goes on.
                try {
                    val src = File(db.path)
                    val dest = File(db.path + "-backup")
                    ProjectInstaller.copyFile(src, dest)
                } catch (e: Exception) {
                }
                db.execSQL("DROP TABLE IF EXISTS project_info;")
                db.execSQL("DROP TABLE IF EXISTS points;")
                db.execSQL("DROP TABLE IF EXISTS layers;")
                db.execSQL("DROP TABLE IF EXISTS polylines;")
                db.execSQL("DROP TABLE IF EXISTS polyline_points;")
                db.execSQL("DROP TABLE IF EXISTS tracks;")
                db.execSQL("DROP TABLE IF EXISTS track_points;")
                db.execSQL("DROP TABLE IF EXISTS shp_style;")
                db.execSQL("DROP TABLE IF EXISTS photos;")
                db.execSQL("DROP TABLE IF EXISTS attribute_data;")
                db.execSQL("DROP TABLE IF EXISTS attribute_fields;")
                db.execSQL("DROP TABLE IF EXISTS data_layers;")
                // The rebuilt tables already have every later column, so the early return skips
                // the ALTER blocks below. Running them would fail with duplicate columns.
                onCreate(db)
                return
            }

            // Dropping and recreating discards any field definitions stored in the old table.
            if (oldVersion < 7) {
                db.execSQL("DROP TABLE IF EXISTS attribute_fields;")
                db.execSQL("CREATE TABLE attribute_fields(" +
                        "item_layer TEXT," +
                        "field TEXT, " +
                        "data_type TEXT," +
                        "field_choices TEXT" +
                        ");")
            }
            // Stored attribute values are discarded the same way when the table is recreated.
            if (oldVersion < 8) {
                db.execSQL("DROP TABLE IF EXISTS attribute_data")
                db.execSQL("CREATE TABLE attribute_data(" +
                        "item_id INTEGER," +
                        "field TEXT, " +
                        "data_type TEXT, " +
                        "value TEXT," +
                        "item_layer TEXT" +
                        ");")
            }
            // Adds the time columns that later code expects on all three point tables.
            if (oldVersion < 9) {
                db.execSQL("ALTER TABLE polyline_points ADD COLUMN time NUMBER;")
                db.execSQL("ALTER TABLE track_points ADD COLUMN time NUMBER;")
                db.execSQL("ALTER TABLE points ADD COLUMN time NUMBER;")
            }
            // Blocks `< 10` through `< 12` each add one layers column, so a file at version 10
            // gets only cache and sw_origin.
            if (oldVersion < 10) {
                db.execSQL("ALTER TABLE layers ADD COLUMN path TEXT;")
            }
            if (oldVersion < 11) {
                db.execSQL("ALTER TABLE layers ADD COLUMN cache NUMBER;")
            }
            if (oldVersion < 12) {
                db.execSQL("ALTER TABLE layers ADD COLUMN sw_origin NUMBER;")
            }
            // Adds uuid columns to points and polylines. Existing rows keep NULL there.
            if (oldVersion < 13) {
                db.execSQL("ALTER TABLE points ADD COLUMN uuid TEXT;")
                db.execSQL("ALTER TABLE polylines ADD COLUMN uuid TEXT;")
            }
            // Blocks `< 14` through `< 16` add the drawn and label_field columns, in the same
            // order onCreate declares them.
            if (oldVersion < 14) {
                db.execSQL("ALTER TABLE data_layers ADD COLUMN drawn INTEGER;")
            }
            if (oldVersion < 15) {
                db.execSQL("ALTER TABLE data_layers ADD COLUMN label_field TEXT;")
            }
            if (oldVersion < 16) {
                db.execSQL("ALTER TABLE shp_style ADD COLUMN label_field TEXT;")
            }
            // Existing project attribute rows are lost, because the table is rebuilt empty with
            // the attr/value layout.
            if (oldVersion < 19) {
                db.execSQL("DROP TABLE project_attributes;")
                db.execSQL("CREATE TABLE project_attributes(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "attr TEXT, " +
                        "value TEXT);")
            }
            // Adds start_time to the two point tables that carry it in onCreate; track_points does
            // not get it.
            if (oldVersion < 20) {
                db.execSQL("ALTER TABLE points ADD COLUMN start_time NUMBER;")
                db.execSQL("ALTER TABLE polyline_points ADD COLUMN start_time NUMBER;")
            }
            //add more table changes and updates to upgrade database here

            return
        }
    } // End of helper class

    /**
     * This helper needs no open database, so it can list projects before any ProjectDatabase is
     * built.
     */
    companion object {
        // Lists the *.renrerel files in the projects directory and returns their names without extension
        fun listProjectNames(): ArrayList<String> {
            val fileTypeFilter = ".renrerel"
            val projects = ArrayList<String>()
            val renrerelFilenames = ArrayList<String>()
            // File.list() returns null when the directory is missing or cannot be read, and that
            // case yields an empty list.
            val renrerelList = AppDirectories.getMapProjectsDirectory().list() ?: return ArrayList()
            if (renrerelList.isEmpty()) {
                return ArrayList()
            }

            // copy the array to the arraylist
            projects.addAll(renrerelList)

            // remove the file type (.renrerel)
            for (filename in projects) {
                // Only names ending exactly in ".renrerel" are kept, so other files and folders are
                // skipped, e.g. "farm.renrerel" becomes "farm".
                if (filename.endsWith(fileTypeFilter)) {
                    // The extension is cut by length, so "farm.renrerel" (13 chars) becomes
                    // substring(0, 4), which is "farm".
                    val name = filename.substring(0, filename.length - fileTypeFilter.length)
                    renrerelFilenames.add(name)
                }
            }
            // Only the stripped names are returned. With no matching files, the list is empty.
            return renrerelFilenames
        }
    }
}
