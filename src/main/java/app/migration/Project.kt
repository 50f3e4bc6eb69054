/*
 * Opens one SQLite file per project name and wraps it with helpers for queries, attributes and
 * project_info. When the file's user_version is 0, the full schema is created on open. The
 * companion keeps a single current project. makeCurrent closes the old database before it swaps in
 * the new one, then records the name through CrashHandler and asks the map session to reload its
 * layers. createNewProject validates the name in a dialog and copies any chosen template into
 * place before it constructs the Project, so openDatabase finds the template's tables instead of
 * creating fresh ones. Many members are aliases that return the same field or call.
 */
package app.migration

import android.app.AlertDialog
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.attributes.PointMarker
import app.util.AppDirectories
import app.util.CrashHandler
import app.util.getStringOrEmpty
import app.util.mapSession
import np.com.softwel.nwash_cu.MapsActivity
import np.com.softwel.nwash_cu.R
import java.io.File

/**
 * A project: one SQLite file <projects dir>/<name>.swm2, opened or created with the full schema.
 */
class Project(name: String) {

    /**
     * The JvmName renames the property getter so it does not clash with the explicit getName()
     * below, which would have the same JVM signature.
     */
    @get:JvmName("nameValue")
    val name: String = name

    /**
     * The database is opened eagerly, so constructing a Project creates the file if it is missing;
     * the JvmName avoids a clash with getDatabase().
     */
    @get:JvmName("databaseValue")
    val database: SQLiteDatabase = openDatabase(File(AppDirectories.projectsDirectory, "$name.swm2"))

    fun getName(): String = name

    fun projectName(): String = name

    fun database(): SQLiteDatabase = database

    fun getDatabase(): SQLiteDatabase = database

    /**
     * The caller owns the returned cursor and must close it.
     */
    fun query(sql: String): Cursor = database.rawQuery(sql, null)

    fun rawQuery(sql: String): Cursor = database.rawQuery(sql, null)

    /**
     * Table and column names are spliced into the SQL text; only uuid is bound as an argument.
     */
    fun queryTable(table: String, columns: String, uuid: String): Cursor? =
        database.rawQuery("SELECT $columns FROM $table WHERE uuid = ?", arrayOf(uuid))

    fun insert(table: String, values: ContentValues): Long = database.insert(table, null, values)

    /**
     * The isOpen check makes a second close harmless, for example when makeCurrent closes a
     * project that was already closed.
     */
    fun close() {
        if (database.isOpen) {
            database.close()
        }
    }

    // Value of a project_info row, null when the row is absent.
    private fun info(attr: String): String? =
        database.rawQuery("SELECT value FROM project_info WHERE attr = ?", arrayOf(attr)).use { c ->
            if (c.moveToFirst()) c.getStringOrEmpty("value") else null
        }

    /**
     * Deleting first removes every existing row for attr, so info(), which reads the first match,
     * sees only the new value.
     */
    private fun setInfo(attr: String, value: String) {
        database.delete("project_info", "attr = ?", arrayOf(attr))
        database.insert("project_info", null, ContentValues().apply {
            put("attr", attr)
            put("value", value)
        })
    }

    // A project file may carry a read-only flag (project_info row "ReadOnly").
    @get:JvmName("readOnlyValue")
    val isReadOnly: Boolean
        get() = info(READ_ONLY).let { it == "1" || it.equals("true", ignoreCase = true) }

    /**
     * Only "1" or "true" in any case count as read-only; a missing row gives false.
     */
    fun isReadOnly(): Boolean = isReadOnly

    fun isLocked(): Boolean = isReadOnly

    /**
     * Both template rows are written only when createNewProject copied a template, so otherwise
     * these return null.
     */
    fun templateName(): String? = info(TEMPLATE_NAME)

    fun templatePath(): String? = info(TEMPLATE_PATH)

    /**
     * Each get re-reads the table into a fresh list, so edits to that list are lost unless the
     * list is assigned back; assigning it replaces the whole table.
     */
    @get:JvmName("attributeList")
    var attributes: MutableList<ProjectAttribute>
        get() = getAttributes().toMutableList()
        set(value) = saveAttributes(ArrayList(value))

    /**
     * Rows come back in id order, which is the order of the last save; a NULL required_field reads
     * as false and a NULL field_length as 0.
     */
    fun getAttributes(): List<ProjectAttribute> {
        val list = ArrayList<ProjectAttribute>()
        database.rawQuery("SELECT * FROM project_attributes ORDER BY id", null).use { c ->
            val required = c.getColumnIndexOrThrow("required_field")
            // getColumnIndexOrThrow throws when a file lacks either column, whereas
            // getStringOrEmpty silently gives "".
            val length = c.getColumnIndexOrThrow("field_length")
            while (c.moveToNext()) {
                list.add(
                    ProjectAttribute(
                        c.getStringOrEmpty("attr"),
                        c.getStringOrEmpty("value"),
                        AttributeDataType.fromDatabaseName(c.getStringOrEmpty("data_type")),
                        c.getStringOrEmpty("field_choices"),
                        !c.isNull(required) && c.getInt(required) != 0,
                        if (c.isNull(length)) 0 else c.getInt(length)
                    )
                )
            }
        }
        return list
    }

    /**
     * Delete and re-insert happen in one transaction, so a failure partway leaves the previous
     * list intact; AUTOINCREMENT keeps raising ids but keeps list order.
     */
    fun saveAttributes(list: ArrayList<ProjectAttribute>) {
        database.beginTransaction()
        try {
            database.delete("project_attributes", null, null)
            for (attribute in list) {
                database.insert("project_attributes", null, attribute.toContentValues())
            }
            // Without this call, endTransaction rolls back the delete and every insert.
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * A single row holds the sum of the three counts, e.g. 0 features, 2 tracks and 0 photos give
     * 2, which is true; points alone do not count.
     */
    fun hasData(): Boolean =
        database.rawQuery(
            "SELECT (SELECT count(*) FROM features) + (SELECT count(*) FROM tracks) + (SELECT count(*) FROM photos)",
            null
        ).use { c -> c.moveToFirst() && c.getLong(0) > 0 }

    // Time window of the recorded points, in epoch milliseconds (0 when there are none).
    val startTime: Long
        get() = timeBound("MIN")

    val endTime: Long
        get() = timeBound("MAX")

    /**
     * The function name is spliced into the SQL, so only MIN or MAX may be passed; times of 0 or
     * below are skipped, and an empty result is NULL, which returns 0.
     */
    private fun timeBound(function: String): Long =
        database.rawQuery("SELECT $function(time) FROM points WHERE time > 0", null).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else 0L
        }

    companion object {
        /**
         * Written as user_version after the schema is built; openDatabase checks only for 0, so a
         * file with any other version is opened as it is.
         */
        private const val VERSION = 1
        /**
         * These are attr keys of project_info rows.
         */
        private const val READ_ONLY = "ReadOnly"
        private const val TEMPLATE_NAME = "TemplateName"
        private const val TEMPLATE_PATH = "TemplatePath"

        /**
         * This is read by every current accessor and replaced only by makeCurrent.
         */
        private var currentProject: Project? = null

        // Opens the file, creating the schema when the file is new (user_version 0).
        private fun openDatabase(file: File): SQLiteDatabase {
            // A template copied to this path beforehand carries its own user_version, so when that
            // is nonzero no schema is created over it.
            val db = SQLiteDatabase.openOrCreateDatabase(file, null)
            if (db.version == 0) {
                db.beginTransaction()
                try {
                    // Tables and version are committed together, so if a CREATE fails, the tables
                    // roll back, the version stays 0, and the next open starts over.
                    createSchema(db)
                    db.version = VERSION
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            return db
        }

        private fun createSchema(db: SQLiteDatabase) {
            // project_info has no unique key on attr, which is why setInfo deletes before
            // inserting.
            db.execSQL("CREATE TABLE project_info(id INTEGER PRIMARY KEY AUTOINCREMENT, attr TEXT, value TEXT);")
            db.execSQL("CREATE TABLE project_attributes(id INTEGER PRIMARY KEY AUTOINCREMENT, attr TEXT, " +
                    "value TEXT, data_type TEXT, field_choices TEXT, required_field INTEGER, field_length INTEGER);")
            db.execSQL("CREATE TABLE feature_layers(uuid TEXT, name TEXT, group_name TEXT, geom_type TEXT, " +
                    "point_symbol TEXT, png_symbol BLOB, color INTEGER, fill_color INTEGER, line_width REAL, " +
                    "label_field_id TEXT, active INTEGER, drawn INTEGER);")
            db.execSQL("CREATE TABLE features(uuid TEXT, layer_id TEXT, name TEXT, remarks TEXT);")
            db.execSQL("CREATE TABLE points(uuid TEXT, fid TEXT, seq INTEGER, lat REAL, lon REAL, elv REAL, " +
                    "ortho_ht REAL, time INTEGER, start_time INTEGER, speed REAL, fix_quality INTEGER, " +
                    "instrument_ht REAL, snap_id TEXT, additional_data TEXT);")
            db.execSQL("CREATE TABLE attribute_fields(uuid TEXT, layer_id TEXT, field_name TEXT, data_type TEXT, " +
                    "field_choices TEXT);")
            db.execSQL("CREATE TABLE attribute_values(item_id TEXT, field_id TEXT, data_type TEXT, value TEXT);")
            db.execSQL("CREATE TABLE tracks(uuid TEXT, name TEXT, color INTEGER, description TEXT);")
            db.execSQL("CREATE TABLE photos(uuid TEXT, remarks TEXT, photo_path TEXT);")
            db.execSQL("CREATE TABLE external_layers(uuid TEXT, name TEXT, source_type TEXT, full_path TEXT, " +
                    "z_index INTEGER, active INTEGER, cache INTEGER, sw_origin INTEGER, wms_layer_name TEXT, " +
                    "gpkg_layers TEXT);")
            db.execSQL("CREATE TABLE layer_style(layer_id TEXT, table_name TEXT, field TEXT, value TEXT, " +
                    "point_shape TEXT, color INTEGER, fill_color INTEGER, line_width REAL, label_field TEXT);")
            // Points are looked up by feature ordered by seq, by uuid and by snap_id; attribute
            // values are looked up by item and field.
            db.execSQL("CREATE INDEX points_fid ON points(fid, seq);")
            db.execSQL("CREATE INDEX points_uuid ON points(uuid);")
            db.execSQL("CREATE INDEX points_snap ON points(snap_id);")
            db.execSQL("CREATE INDEX attribute_values_item ON attribute_values(item_id, field_id);")
            db.execSQL("CREATE INDEX features_uuid ON features(uuid);")
        }

        /**
         * current() and the aliases below all return the same currentProject.
         */
        fun current(): Project? = currentProject

        @get:JvmName("currentValue")
        val current: Project?
            get() = currentProject

        fun getCurrent(): Project? = currentProject

        fun getInstance(): Project? = currentProject

        fun currentProject(): Project? = currentProject

        fun getCurrentProject(): Project? = currentProject

        fun getSelectedProject(): Project? = currentProject

        fun setCurrent(name: String) = openProject(name)

        // Opens <name>.swm2 as the current project and remembers it for "open previous".
        fun openProject(name: String) = makeCurrent(Project(name))

        /**
         * prepare runs after the swap but before the name is remembered and the layers are
         * reloaded, so whatever it saves is present for that reload; a null mapSession skips the
         * reload.
         */
        private fun makeCurrent(project: Project, prepare: () -> Unit = {}) {
            currentProject?.close()
            currentProject = project
            prepare()
            CrashHandler.rememberProject(project.name)
            mapSession?.reloadLayers()
        }

        /**
         * Nothing happens when no name was stored (empty string) or when its file is gone.
         */
        fun openPreviousProject() {
            val name = CrashHandler.lastProjectName()
            if (name.isNotEmpty() && File(AppDirectories.projectsDirectory, "$name.swm2").exists()) {
                openProject(name)
            }
        }

        /**
         * A missing directory makes listFiles return null, which gives an empty list; names sort
         * case-insensitively, e.g. b.swm2 and A.swm2 give [A, b].
         */
        fun listProjects(): List<String> =
            (AppDirectories.projectsDirectory.listFiles() ?: emptyArray())
                .filter { it.isFile && it.extension == "swm2" }
                .map { it.nameWithoutExtension }
                .sortedBy { it.lowercase() }

        fun getProjectNames(): List<String> = listProjects()

        fun projectNames(): List<String> = listProjects()

        /**
         * deleteDatabase removes the file together with its journal and related files.
         */
        fun deleteProject(name: String) {
            SQLiteDatabase.deleteDatabase(File(AppDirectories.projectsDirectory, "$name.swm2"))
        }

        fun confirmAndRun(activity: MapsActivity, createDefaultLayer: Boolean, onDone: () -> Unit) =
            createNewProject(activity, createDefaultLayer, onDone)

        /**
         * Asks for a project name and an optional template, creates <name>.swm2 (a copy of the
         * template when one is chosen), opens it and runs onCreated.
         */
        fun createNewProject(activity: MapsActivity, createDefaultLayer: Boolean, onCreated: () -> Unit) {
            // Any file that installTemplate put there
            val templates = (AppDirectories.templatesDirectoryForMode.listFiles() ?: emptyArray())
                .filter { it.isFile }
                .sortedBy { it.name.lowercase() }

            val nameInput = EditText(activity)
            nameInput.hint = "Project Name"
            nameInput.isSingleLine = true
            val templateSpinner = Spinner(activity)
            // Position 0 is "No template", so spinner position n stands for templates[n - 1].
            templateSpinner.adapter = ArrayAdapter(
                activity,
                android.R.layout.simple_spinner_dropdown_item,
                listOf("No template") + templates.map { it.nameWithoutExtension }
            )
            val layout = LinearLayout(activity)
            layout.orientation = LinearLayout.VERTICAL
            layout.addView(nameInput)
            // With no templates the spinner stays out of the layout and only the name is asked
            // for.
            if (templates.isNotEmpty()) layout.addView(templateSpinner)

            // The positive button gets a null listener here and its real one in the show listener,
            // so invalid input leaves the dialog open instead of dismissing it.
            val dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.new_project)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
            dialog.setOnShowListener {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    val name = nameInput.text.toString().trim()
                    val file = File(AppDirectories.projectsDirectory, "$name.swm2")
                    // The duplicate check ignores case, so "Road" is refused when road.swm2
                    // exists.
                    val taken = listProjects().any { it.equals(name, ignoreCase = true) }
                    // Refusing the separator keeps the file directly inside the projects
                    // directory.
                    if (name.isEmpty() || taken || name.contains(File.separatorChar)) {
                        Toast.makeText(activity, "Invalid file name!", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    // Position 2 gives templates[1]; position 0 gives index -1, for which
                    // getOrNull returns null, meaning no template.
                    val template = templates.getOrNull(templateSpinner.selectedItemPosition - 1)
                    // The copy precedes Project(name); if it fails, no Project is constructed and
                    // the dialog stays open.
                    if (template != null && !ProjectInstaller.copyFile(template, file)) {
                        Toast.makeText(activity, "Unable to create project", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    val project = Project(name)
                    // These rows are what templateName() and templatePath() read back.
                    if (template != null) {
                        project.setInfo(TEMPLATE_NAME, template.nameWithoutExtension)
                        project.setInfo(TEMPLATE_PATH, template.absolutePath)
                    }
                    // The default Points layer is saved inside prepare, i.e. once the new project
                    // is already current.
                    makeCurrent(project) {
                        if (createDefaultLayer) {
                            FeatureLayer.saveLayer(
                                FeatureLayer.createLayer("Points", GeometryType.POINT, PointMarker.createRandom(), false)
                            )
                        }
                    }
                    // The dialog is dismissed before onCreated runs, so the callback sees the new
                    // project as current.
                    dialog.dismiss()
                    onCreated()
                }
            }
            dialog.show()
        }
    }
}
