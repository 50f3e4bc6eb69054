/*
 * Writes export sheets to an XLS workbook with the JXL library, tracking the target cell with
 * explicit row and column counters. The workbook is created against the file at construction, and
 * sheets are appended in order through sheetIndex. Writes made before startSheet are dropped,
 * because sheet is still null.
 */
package export.spreadsheet

import jxl.Workbook
import jxl.write.Label
import jxl.write.WritableCellFormat
import jxl.write.WritableFont
import jxl.write.WritableSheet
import jxl.write.WritableWorkbook
import java.io.File

class XlsExporter(private val file: File, zone: Int) : ExporterBase(zone) {

    private var sheet: WritableSheet? = null
    private var row = 0
    private var column = 0

    private var workbook: WritableWorkbook

    private var sheetIndex = -1

    private val boldFont = WritableFont(WritableFont.ARIAL).apply {
        setBoldStyle(WritableFont.BOLD)
    }
    private val boldFormat = WritableCellFormat(boldFont)

    init {
        workbook = Workbook.createWorkbook(file)
    }

    override fun startSheet(name: String) {
        sheet = createSheet(name)
        // Each new sheet restarts at cell (0, 0).
        column = 0
        row = 0
    }

    override fun nextRow() {
        row++
        column = 0
    }

    override fun writeText(text: String, bold: Boolean) {
        if (bold) {
            sheet?.addCell(Label(column, row, text, boldFormat))
        } else {
            sheet?.addCell(Label(column, row, text))
        }
        column++
    }

    override fun writeNumber(num: Double, bold: Boolean) {
        if (bold) {
            sheet?.addCell(jxl.write.Number(column, row, num, boldFormat))
        } else {
            sheet?.addCell(jxl.write.Number(column, row, num))
        }
        column++
    }


    override fun finish() {
        // If sheetIndex is still -1, no sheet was created, so the workbook is closed without being
        // written.
        if ( sheetIndex >= 0 ) workbook.write()
        workbook.close()
    }

    private fun createSheet(name: String): WritableSheet {
        // The first call moves the index from -1 to 0, so sheets are placed at positions 0, 1, 2
        // in creation order.
        sheetIndex++
        return workbook.createSheet(name, sheetIndex)
    }


}
