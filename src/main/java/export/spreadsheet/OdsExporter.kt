/*
 * Writes export sheets to an ODS file with the FastODS library. Each sheet becomes a table, and a
 * row cell walker marks the cell that the next write fills. startSheet must run before any write,
 * because the table, row and walker start as null and are dereferenced with !!. Nothing reaches
 * disk until finish saves the writer's document to the file.
 */
package export.spreadsheet

import com.github.jferard.fastods.AnonymousOdsFileWriter
import com.github.jferard.fastods.OdsDocument
import com.github.jferard.fastods.OdsFactory
import com.github.jferard.fastods.Table
import com.github.jferard.fastods.RowCellWalker
import com.github.jferard.fastods.TableRowImpl
import com.github.jferard.fastods.style.TableCellStyle
import java.io.File
import java.util.Locale
import java.util.logging.Logger

class OdsExporter(private val file: File, zone: Int) : ExporterBase(zone) {

    private var currentRow: TableRowImpl? = null
    private var walker: RowCellWalker? = null
    private var table: Table? = null
    private val factory = OdsFactory.create(Logger.getLogger("ods"), Locale.US)
    private val writer: AnonymousOdsFileWriter = factory.createWriter()
    private val document: OdsDocument = writer.document()
    private val boldStyle = TableCellStyle.builder("boldstyle").fontWeightBold().build()

    override fun startSheet(name: String) {
        // Replaces the previous table reference; tables stay in the document in the order they
        // were added.
        table = document.addTable(name)
        currentRow = table!!.nextRow()
        walker = currentRow!!.walker
    }

    override fun nextRow() {
        currentRow = table!!.nextRow()
        walker = currentRow!!.walker
    }

    override fun writeText(text: String, bold: Boolean) {
        val cell = walker!!
        cell.setStringValue(text)
        // The style is set on the cell under the walker before next moves the walker one column to
        // the right.
        if ( bold ) cell.setStyle(boldStyle)
        walker!!.next()
    }

    override fun writeNumber(num: Double, bold: Boolean) {
        val cell = walker!!
        // The value is passed at full Double precision, so coordinates keep all their digits.
        cell.setFloatValue(num)
        if ( bold ) cell.setStyle(boldStyle)
        walker!!.next()
    }

    override fun finish() {
        writer.saveAs(file)
    }
}
