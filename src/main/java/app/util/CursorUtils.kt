/*
 * Cursor readers that look columns up by name and return a fallback instead of failing. Each
 * reader goes through valueIndex, which turns an absent column or a NULL cell into -1.
 * Plain-function versions take the cursor as their first argument.
 */
package app.util

import android.database.Cursor

// Column readers by name. A missing column or a NULL value gives the empty/default value.

private fun Cursor.valueIndex(column: String): Int {
    // getColumnIndex returns -1 for a column that is not in the result.
    val index = getColumnIndex(column)
    return if (index < 0 || isNull(index)) -1 else index
}

fun Cursor.getStringOrEmpty(column: String): String {
    val index = valueIndex(column)
    // getString may still return null, which also becomes "".
    return if (index < 0) "" else getString(index) ?: ""
}

fun Cursor.getIntOrDefault(column: String, default: Int = 0): Int {
    val index = valueIndex(column)
    return if (index < 0) default else getInt(index)
}

fun Cursor.getLongValue(column: String): Long {
    val index = valueIndex(column)
    return if (index < 0) 0L else getLong(index)
}

fun Cursor.getDoubleValue(column: String): Double {
    val index = valueIndex(column)
    return if (index < 0) 0.0 else getDouble(index)
}

fun Cursor.getFloatValue(column: String): Float {
    val index = valueIndex(column)
    return if (index < 0) 0f else getFloat(index)
}

/**
 * A missing column or a NULL gives false; any nonzero value, e.g. 2, gives true.
 */
fun Cursor.getBooleanValue(column: String): Boolean {
    val index = valueIndex(column)
    return index >= 0 && getInt(index) != 0
}

fun Cursor.getBlobOrNull(column: String): ByteArray? {
    val index = valueIndex(column)
    return if (index < 0) null else getBlob(index)
}

// The same readers called with the cursor as first argument.

@JvmName("stringOrEmpty")
fun getStringOrEmpty(cursor: Cursor, column: String): String = cursor.getStringOrEmpty(column)

/**
 * The JvmName is needed because this function and the extension above compile to the same static
 * method taking (Cursor, String, int).
 */
@JvmName("intOrDefault")
fun getIntOrDefault(cursor: Cursor, column: String, default: Int = 0): Int = cursor.getIntOrDefault(column, default)

@JvmName("longValue")
fun getLongValue(cursor: Cursor, column: String): Long = cursor.getLongValue(column)

@JvmName("doubleValue")
fun getDoubleValue(cursor: Cursor, column: String): Double = cursor.getDoubleValue(column)
