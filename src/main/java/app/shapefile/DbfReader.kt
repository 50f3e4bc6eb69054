/*
 * Loads every record of a dBASE table into memory as plain Kotlin values, one list per record with
 * one entry per field in field order. The constructor runs read, which returns any exception
 * instead of throwing it. The constructor then prints that exception and resets fields, column
 * names and records to empty, so a failed read looks like an empty table. toTable copies the
 * column names and rows into a new Table2.
 */
package app.shapefile

import android.text.format.DateFormat
import app.dbf.DbfField
import app.dbf.DbfFile
import app.dbf.DbfRecord
import app.dbf.FieldType
import app.dbf.OpenMode
import app.migration.ProjectInstaller
import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import layers.Table2
import np.com.softwel.nwash_cu.App

class DbfReader(file: File) {

    /**
     * One list per record. Each inner list follows the order of fields, which is also the order of
     * columnNames.
     */
    private var records = ArrayList<ArrayList<*>>()
    private var columnNames: ArrayList<String> = ArrayList()
    private var fields: List<DbfField> = ArrayList()

    /**
     * After init, the three collections are either all filled by read or all empty.
     */
    init {
        val e = read(file)
        if (e != null) {
            e.printStackTrace()
            // set empty defaults
            fields = ArrayList()
            columnNames = ArrayList()
            records = ArrayList()
        }
    }

    private fun read(file: File): Exception? {
        var dbfFile = DbfFile(file) // open using the library
        return try {
            try {
                dbfFile.open(OpenMode.CREATE) // open and create if not exists
            } catch (e: FileNotFoundException) {
                // the file cannot be opened in place, so work with a copy in the cache directory
                val tempFile = File(App.getContext().cacheDir, file.name)
                ProjectInstaller.copyFile(file, tempFile)
                dbfFile = DbfFile(tempFile)
                // A second failure on the cached copy is not caught here, so it reaches the outer
                // catch and read returns it.
                dbfFile.open(OpenMode.CREATE)
            }
            fields = dbfFile.fields
            val i = dbfFile.recordIterator()
            records = ArrayList()
            columnNames = ArrayList()
            // add column names
            for (field in fields) {
                columnNames.add(field.name)
            }

            // format date according to user settings
            val df = DateFormat.getDateFormat(App.getContext())

            // add data
            while (i.hasNext()) {
                val record: DbfRecord = i.next()
                val list = ArrayList<Any?>()

                // iterate over fields to correctly pull the right value
                for (field in fields) {
                    when (field.type) {
                        FieldType.LOGICAL -> {
                            list.add(record.getBooleanValue(field.name))
                        }
                        FieldType.CHARACTER, FieldType.MEMO ->
                            // get the string value
                            // and trim
                            list.add(record.getStringValue(field.name).trim { it <= ' ' })
                        FieldType.NUMBER -> {
                            try {
                                // toLong truncates toward zero, so 12.9 becomes 12 and -3.7
                                // becomes -3. A parse failure stores 0, which keeps one entry for
                                // this column.
                                list.add(record.getNumberValue(field.name).toLong()) // drop any decimal point
                            } catch (e: NumberFormatException) {
                                list.add(0)
                            }
                        }
                        FieldType.FLOAT -> {
                            try {
                                list.add(record.getNumberValue(field.name).toDouble())
                            } catch (e: Exception) {
                                list.add(0) // add zero instead
                            }
                        }

                        FieldType.DATE -> {  // get date values as strings
                            list.add((df as SimpleDateFormat).format(record.getDateValue(field.name)))
                        }
                        FieldType.PICTURE, FieldType.BINARY, FieldType.GENERAL -> {
                            // These values are stored as returned by the library, without
                            // conversion.
                            list.add(record.getRawValue(field))
                        }
                        else -> {
                        }
                    }
                }
                records.add(list)
            }
            dbfFile.close()
            // A null result tells the constructor that the read succeeded.
            null
        } catch (e: Exception) {
            return e
        }
    } // end method

    /**
     * The rows are new lists, so adding or removing entries in the table does not change this
     * reader's records.
     */
    fun toTable(): Table2 {
        val table = Table2()
        for (s in columnNames) table.columnNames.add(s)
        for (list in records) {
            val row = ArrayList<Any?>()
            for (o in list) row.add(o)
            table.rows.add(row)
        }
        return table
    }

} // end class
