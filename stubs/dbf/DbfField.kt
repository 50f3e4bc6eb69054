// Stands in for the DBF library's field definition (dbf.DbfField, dbf.FieldType) over javadbf's DBFField.
package dbf

import com.linuxense.javadbf.DBFDataType
import com.linuxense.javadbf.DBFField

enum class FieldType(internal val dbfType: DBFDataType) {
    NUMBER(DBFDataType.NUMERIC),
    CHARACTER(DBFDataType.CHARACTER),
    FLOAT(DBFDataType.FLOATING_POINT),
    LOGICAL(DBFDataType.LOGICAL),
    MEMO(DBFDataType.MEMO),
    DATE(DBFDataType.DATE),
    PICTURE(DBFDataType.PICTURE),
    BINARY(DBFDataType.BINARY),
    GENERAL(DBFDataType.GENERAL_OLE)
}

class DbfField internal constructor(internal val dbfField: DBFField) {
    constructor(name: String?, type: FieldType, length: Int, decimals: Int = 0) :
        this(DBFField(name, type.dbfType, length, decimals))

    val name: String
        get() = dbfField.name

    val type: FieldType
        get() = FieldType.values().first { it.dbfType == dbfField.type }
}
