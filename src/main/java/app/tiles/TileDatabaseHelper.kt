/*
 * Creates an SQLite tile file at schema version 1 with a single `tiles` table of zoom, column, row
 * and image blob, the columns TileMerger reads; upgrades change nothing.
 */
package app.tiles

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class TileDatabaseHelper(context: Context, name: String): SQLiteOpenHelper(context,name, null, 1) {

    private val createTableSql = "CREATE TABLE tiles(zoom_level INTEGER,tile_column INTEGER,tile_row INTEGER,tile_data BLOB)"

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(createTableSql)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
