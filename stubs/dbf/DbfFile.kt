// Stands in for the DBF library's table class (dbf.DbfFile), reading and writing through javadbf.
package dbf

import com.linuxense.javadbf.DBFReader
import com.linuxense.javadbf.DBFWriter
import java.io.File
import java.io.FileInputStream

enum class OpenMode { CREATE }

enum class DbfVersion { DBASE_4 }

class DbfFile(private val file: File, version: DbfVersion, fields: List<DbfField>) {
    var fields: List<DbfField> = fields
        private set
    private var reader: DBFReader? = null
    private var writer: DBFWriter? = null

    constructor(file: File) : this(file, DbfVersion.DBASE_4, emptyList())

    /**
     * An existing file is opened for reading its fields and records; a missing one is created
     * with the fields given to the constructor.
     */
    fun open(mode: OpenMode) {
        if (file.exists()) {
            val r = DBFReader(FileInputStream(file))
            val memo = File(file.parentFile, file.nameWithoutExtension + ".dbt")
            if (memo.exists()) r.setMemoFile(memo)
            fields = (0 until r.fieldCount).map { DbfField(r.getField(it)) }
            reader = r
        } else if (mode == OpenMode.CREATE) {
            writer = DBFWriter(file).also { w -> w.setFields(fields.map { it.dbfField }.toTypedArray()) }
        }
    }

    fun recordIterator(): Iterator<DbfRecord> = object : Iterator<DbfRecord> {
        private var next: Array<Any?>? = reader!!.nextRecord()

        override fun hasNext() = next != null

        override fun next(): DbfRecord {
            val values = next ?: throw NoSuchElementException()
            next = reader!!.nextRecord()
            return DbfRecord(fields.indices.associate { fields[it].name to StoredValue(values[it]) })
        }
    }

    fun write(record: DbfRecord) {
        val w = writer ?: DBFWriter(file).also { writer = it }
        w.addRecord(fields.map { record.value(it.name) }.toTypedArray())
    }

    fun close() {
        reader?.close()
        writer?.close()
        reader = null
        writer = null
    }
}
