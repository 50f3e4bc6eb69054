// Stands in for the DBF library's record and value classes (dbf.DbfRecord, dbf.FieldValue, dbf.NumericValue, dbf.TextValue).
package dbf

import java.util.Date

abstract class FieldValue internal constructor(internal val value: Any?)

class NumericValue(value: Number) : FieldValue(value)

class TextValue(value: String) : FieldValue(value)

internal class StoredValue(value: Any?) : FieldValue(value)

class DbfRecord(private val values: Map<String, FieldValue>) {
    internal fun value(name: String): Any? = values[name]?.value

    fun getBooleanValue(name: String): Boolean? = value(name) as Boolean?

    fun getStringValue(name: String): String = value(name)?.toString() ?: ""

    /**
     * An empty or unreadable number gives a NumberFormatException.
     */
    fun getNumberValue(name: String): Number =
        value(name) as Number? ?: throw NumberFormatException("no number in field $name")

    fun getDateValue(name: String): Date = value(name) as Date

    fun getRawValue(field: DbfField): ByteArray =
        when (val v = value(field.name)) {
            null -> ByteArray(0)
            is ByteArray -> v
            else -> v.toString().toByteArray(Charsets.ISO_8859_1)
        }
}
