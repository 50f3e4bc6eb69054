/*
 * Writes the current project's data to CSV files in the export directory: one file per feature
 * layer, one for all photos and one for all tracks. Each export method takes the current project
 * (throwing if there is none), builds the file name from its name, opens a writer, prints a header
 * row, prints one CRLF-terminated row per item and closes the writer. Free text goes through quote
 * after CR and LF are replaced by spaces, so no field spans lines. Each method returns only the
 * file name, not the full path.
 */
package app.export

import android.annotation.SuppressLint
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.attributes.Track
import app.migration.Project
import app.photo.Photo
import app.util.AppDirectories
import app.util.ColorUtils
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date

object CsvExporter {
    val instance get() = this

    /**
     * Wraps a value in double quotes only when it holds a comma or a quote, doubling inner quotes,
     * so say "hi", ok becomes "say ""hi"", ok". Line breaks are not handled here, which is why
     * every caller replaces them first.
     */
    private fun quote(value: String): String =
        if (value.contains(',') || value.contains('"')) "\"" + value.replace("\"", "\"\"") + "\"" else value

    fun exportLayer(layer: FeatureLayer): String {

        val project = Project.getCurrent()!!

        val filename = "${project.name}_${layer.title}.csv"

        val out = PrintWriter(
            OutputStreamWriter(
                FileOutputStream(
                    File(AppDirectories.getExportDirectory(), filename)
                )
            )
        )

        val fieldDefs = layer.getAttributeFields()

        // write csv-header:
        out.print("ID,Geometry,Remarks")

        // The prefix supplies the comma after Remarks, so fields a and b give ",a,b" and the
        // header reads ID,Geometry,Remarks,a,b.
        out.print(
            fieldDefs
                .asSequence()
                .map { it.fieldName }
                .joinToString(",", ",")
        )

        out.print("\r\n")

        for (f in layer.getFeatures()) {

            // The first column holds the row id for point features and the name for any other
            // geometry type.
            if (f.geometryType == GeometryType.POINT) {
                out.print("${f.rowId},")
            } else {
                out.print("${f.name},")
            }

            out.print("\"${f.toWkt()}\",")
            out.print("${quote(f.remarks.replace("\r", " ").replace("\n", " "))},")

            val values = f.getAttributeValues()

            // Values are printed in field-definition order and looked up by field uuid, so each
            // lines up with its header column; a field with no stored value prints the text null.
            for (i in fieldDefs.indices) {
                val attr = values[fieldDefs[i].uuid]
                out.print(
                    quote(
                        attr?.getValue()
                            .toString()
                            .replace("\r", " ")
                            .replace("\n", " ")
                    )
                )
                if (i != fieldDefs.size - 1) out.print(",")
            }

            out.print("\r\n")
        }

        out.close()

        return filename
    }

    @SuppressLint("SimpleDateFormat")
    fun exportPhotos(): String {

        val project = Project.getCurrent()!!

        val filename = "${project.name}_PHOTOS.csv"

        val out = PrintWriter(
            OutputStreamWriter(
                FileOutputStream(
                    File(AppDirectories.getExportDirectory(), filename)
                )
            )
        )

        out.print("Time,Geometry,Latitude,Longitude,Elevation,Remarks,FileName\r\n")

        for (p in Photo.getAll()) {

            // Times use the device's default time zone, and a new formatter is built for each
            // photo.
            out.print(
                SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
                    .format(Date(p.time)) + ","

            )

            out.print(p.toWkt() + ",")
            out.print(p.latitude.toString() + ",")
            out.print(p.longitude.toString() + ",")
            out.print(p.elevation.toString() + ",")
            out.print(quote(p.remarks.replace("\r", " ").replace("\n", " ")) + ",")
            out.print(p.fileName + "\r\n")
        }

        out.close()

        return filename

    }

    fun exportTracks(): String {

        val project = Project.getCurrent()!!

        val filename = "${project.name}_TRACKS.csv"

        val out = PrintWriter(
            OutputStreamWriter(
                FileOutputStream(
                    File(AppDirectories.getExportDirectory(), filename)
                )
            )
        )

        out.print("Name,Geometry,Remarks,Color,Length\r\n")

        for (t in Track.loadAll()) {

            out.print(t.name + ",")
            out.print("\"" + t.toWkt() + "\",")
            out.print(quote(t.description.replace("\r", " ").replace("\n", " ")) + ",")
            out.print(ColorUtils.colorToString(t.color) + ",")
            out.print(t.length().toString() + "\r\n")
        }

        out.close()

        return filename

    }

}
