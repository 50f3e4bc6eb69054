package app.export

import android.annotation.SuppressLint
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.attributes.Track
import app.migration.Project
import photo.Photo
import app.util.AppDirectories
import app.util.ColorUtils
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Writes CSV files into the export directory and returns the bare file name, not the full path.
 * Line breaks inside free-text fields are turned into spaces so that each record stays on one
 * line.
 */
object CsvExporter {

    fun exportLayer(layer: FeatureLayer): String {

        val project = Project.getCurrent()!!

        // The name comes from the project and layer titles, so exporting the same layer again
        // overwrites the earlier file.
        val filename = "${project.getName()}_${layer.getTitle()}.csv"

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

        // The "," prefix puts a comma before the first field name, joining it to the fixed
        // columns. With no fields, joinToString returns "", so the header ends at Remarks.
        out.print(
            fieldDefs
                .asSequence()
                .map { it.getFieldName() }
                .joinToString(",", ",")
        )

        out.print("\r\n")

        for (f in layer.getFeatures()) {

            // The ID column holds the row id for points but the name for other geometry types.
            if (f.getGeometryType() == GeometryType.POINT) {
                out.print("${f.getRowId()},")
            } else {
                out.print("${f.getName()},")
            }

            out.print("${f.toWkt()},")
            out.print("${f.getRemarks().replace("\r", " ").replace("\n", " ")},")

            val values = f.getAttributeValues()

            for (i in fieldDefs.indices) {
                val attr = values[fieldDefs[i].getUuid()]
                // A missing attribute value is written as the text "null", because toString() is
                // called on a null receiver.
                out.print(
                    attr?.getValue()
                        .toString()
                        .replace("\r", " ")
                        .replace("\n", " ")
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

        val filename = "${project.getName()}_PHOTOS.csv"

        val out = PrintWriter(
            OutputStreamWriter(
                FileOutputStream(
                    File(AppDirectories.getExportDirectory(), filename)
                )
            )
        )

        out.print("Time,Geometry,Latitude,Longitude,Elevation,Remarks,FileName\r\n")

        for (p in Photo.getAll()) {

            // A new formatter is made for each photo. The time is formatted in the device's
            // default time zone.
            out.print(
                SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
                    .format(Date(p.getTime())) + ","

            )

            out.print(p.getGeometry() + ",")
            out.print(p.getLatitude().toString() + ",")
            out.print(p.getLongitude().toString() + ",")
            out.print(p.getElevation().toString() + ",")
            out.print(p.getRemarks().replace("\r", " ").replace("\n", " ") + ",")
            out.print(p.getFileName() + "\r\n")
        }

        out.close()

        return filename

    }

    fun exportTracks(): String {

        val project = Project.getCurrent()!!

        val filename = "${project.getName()}_TRACKS.csv"

        val out = PrintWriter(
            OutputStreamWriter(
                FileOutputStream(
                    File(AppDirectories.getExportDirectory(), filename)
                )
            )
        )

        out.print("Name,Geometry,Remarks,Color,Length\r\n")

        for (t in Track.getAll()) {

            out.print(t.getName() + ",")
            out.print(t.toWkt() + ",")
            out.print(t.getDescription().replace("\r", " ").replace("\n", " ") + ",")
            out.print(ColorUtils.colorToString(t.getColor()) + ",")
            out.print(t.getLength().toString() + "\r\n")
        }

        out.close()

        return filename

    }

}
