package layers

import java.util.Locale

/**
 * A table, which is comprised of column names and rows of data.
 *
 */
class Table2 {
    val columnNames = ArrayList<String>()
    val Fields get() = columnNames
    val rows = ArrayList<ArrayList<Any?>>()

    /**
     * Finds all rows that contain a string
     *
     * @param query   The query string to match
     * @return   ArrayList indices of rows that contain the string
     */
    fun findRowsContaining(query: String): ArrayList<Int> {
        val result = ArrayList<Int>()
        for (j in rows.indices) {
            for (obj in rows[j]) {
                // Matching ignores case by lowercasing both sides in the default locale; each row
                // is reported at most once because of the break.
                val s = obj.toString().lowercase(Locale.getDefault())
                if (s.indexOf(query.lowercase(Locale.getDefault())) >= 0) {
                    result.add(j)
                    break
                }
            }
        }
        return result
    }
}
