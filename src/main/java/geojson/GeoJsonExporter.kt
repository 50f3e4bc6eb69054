/*
 * Writes GeoJSON FeatureCollection files into the app's export directory: one per feature layer,
 * one for all photos and one for all tracks. Each export opens a streaming JsonWriter, writes the
 * collection header, emits one Feature object per item, closes the writer and returns only the
 * file name. Layer features go through writeFeature, which writes the properties and then hands
 * the geometry member to writePoint, writeLineString or writePolygon. Those helpers expect the
 * writer to be inside an open feature object.
 */
package geojson

import android.annotation.SuppressLint
import android.util.JsonWriter
import app.attributes.AttributeField
import app.attributes.AttributeType
import app.attributes.Feature
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.attributes.Track
import app.migration.Project
import app.photo.Photo
import app.util.AppDirectories
import app.util.sanitizeLayerName
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

object GeoJsonExporter {
    /**
     * Maps each attribute field name to the property key it is written under. A name equal to ID,
     * REMARKS, LENGTH, COLOR or AREA in any letter case gets an underscore appended, so a field
     * named "length" becomes "LENGTH_" and does not repeat the LENGTH property that writeFeature
     * writes itself. Other names pass through unchanged.
     */
    private fun buildPropertyKeys(attr: ArrayList<AttributeField>): HashMap<String, String> {
        val keys = HashMap<String, String>()
        for (a in attr) {
            var key = a.fieldName
            if (a.fieldName.uppercase() == "ID") key = "ID_"
            if (a.fieldName.uppercase() == "REMARKS") key = "REMARKS_"
            if (a.fieldName.uppercase() == "LENGTH") key = "LENGTH_"
            if (a.fieldName.uppercase() == "COLOR") key = "COLOR_"
            if (a.fieldName.uppercase() == "AREA") key = "AREA_"
            keys[a.fieldName] = key
        }
        return keys
    }

    /**
     * Writes one complete Feature object: fixed properties chosen by geometry type, then one
     * property per layer attribute field, then the geometry. Lines get NAME and LENGTH, polygons
     * get NAME and AREA, and every feature gets REMARKS.
     */
    fun writeFeature(writer: JsonWriter, item: Feature) {
        writer.beginObject()
        writer.name("type").value("Feature")
        writer.name("properties")
        writer.beginObject()
        if (item.geometryType == GeometryType.LINE) {
            writer.name("NAME").value(item.name)
            writer.name("LENGTH").value(item.length)
        } else if (item.geometryType == GeometryType.POLYGON) {
            writer.name("NAME").value(item.name)
            writer.name("AREA").value(item.area)
        }
        writer.name("REMARKS").value(item.remarks)

        val vals = item.attributeValues
        val attr = item.layer.attributeFields

        val propertykeys = buildPropertyKeys(attr)
        for (a in attr) {
            val propKey = propertykeys[a.fieldName]
            // Values are looked up by field uuid. A numeric value that is missing or does not
            // parse, such as "12,5" or "abc", is written as 0.0, while "12.5" gives 12.5.
            if (a.dataType == AttributeType.NUMERIC) {
                val attrval = vals[a.uuid]
                val value = attrval?.value?.toDoubleOrNull() ?: 0.0
                writer.name(propKey).value(value)
            } else { // String
                val attrval = vals[a.uuid]
                // A missing string value is written as an empty string, so every layer field
                // appears in every feature.
                val value = attrval?.value ?: ""
                writer.name(propKey).value(value)
            }
        }
        writer.endObject()

        // Geometry is written after the properties object is closed. A geometry type other than
        // point, line or polygon leaves the feature with no geometry member.
        when (item.geometryType) {
            GeometryType.POINT -> writePoint(writer, item)
            GeometryType.LINE -> writeLineString(writer, item)
            GeometryType.POLYGON -> writePolygon(writer, item)
            else -> {}
        }
        writer.endObject() // feature
    }

    /**
     * The file name joins the project name and the layer title, so project "Survey" and layer
     * "Roads" give "Survey_Roads.geojson" before sanitizeLayerName. The name is returned, not the
     * full path. If no project is current, the !! throws.
     */
    fun exportLayer(layer: FeatureLayer): String {
        val project = Project.current()!!
        val fp =
            sanitizeLayerName("${project.name}_${layer.title}" + ".geojson")
        val writer =
            JsonWriter(OutputStreamWriter(FileOutputStream(File(AppDirectories.getExportDirectory(), fp))))
        writer.beginObject()
        writer.name("type").value("FeatureCollection")
        writer.name("name").value(layer.title)
        writer.name("features")
        writer.beginArray()
        for (feature in layer.features) {
            writeFeature(writer, feature);
        }
        writer.endArray()
        writer.endObject()
        // Closing the JsonWriter flushes and closes the underlying file stream; until then the
        // file may be incomplete.
        writer.close()
        return fp
    }

    fun writeLineString(writer: JsonWriter, item: Feature) {
        writer.name("geometry")
        writer.beginObject()
        writer.name("type").value("LineString")
        writer.name("coordinates")
        writer.beginArray()
        val points = item.loadPoints()
        // Positions follow GeoJSON order: longitude, latitude, then elevation as the third value.
        for (pt in points) {
            writer.beginArray()
            writer.value(pt.lon)
            writer.value(pt.lat)
            writer.value(pt.elevation)
            writer.endArray()
        }
        writer.endArray()
        writer.endObject()
    }

    @SuppressLint("SimpleDateFormat")
    fun exportPhotos(): String {
        val project: Project = Project.current()!!
        val fn =
            project.name + "_PHOTOS.geojson"
        val writer =
            JsonWriter(OutputStreamWriter(FileOutputStream(File(AppDirectories.getExportDirectory(), fn))))
        writer.beginObject()
        writer.name("type").value("FeatureCollection")
        writer.name("name").value("Photos")
        val photos = Photo.getAll()
        writer.name("features")
        writer.beginArray()
        for (photo in photos) {
            writer.beginObject()
            writer.name("type").value("Feature")
            writer.name("properties")
            writer.beginObject()
            writer.name("Remarks").value(photo.remarks)
            writer.name("Photo").value(photo.fileName)
            // photo.time is read as epoch milliseconds and formatted as day-month-year with
            // 24-hour time in the device's default time zone.
            val sdf = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
            val formattedDate = sdf.format(Date(photo.time))
            writer.name("Time").value(formattedDate)
            writer.endObject()
            writer.name("geometry")
            writer.beginObject()
            writer.name("type").value("Point")
            writer.name("coordinates")
            writer.beginArray()
            writer.value(photo.lon)
            writer.value(photo.lat)
            writer.value(photo.elevation)
            writer.endArray()
            writer.endObject()
            writer.endObject()
        }
        writer.endArray()
        writer.endObject()
        writer.close()
        return fn
    }

    fun writePoint(writer: JsonWriter, item: Feature) {
        writer.name("geometry")
        writer.beginObject()
        writer.name("type").value("Point")
        writer.name("coordinates")
        writer.beginArray()
        // With no stored points each coordinate falls back to 0.0, giving [0.0, 0.0, 0.0]. When
        // there are several points, only the first is used.
        writer.value(item.loadPoints().firstOrNull()?.lon ?: 0.0)
        writer.value(item.loadPoints().firstOrNull()?.lat ?: 0.0)
        writer.value(item.loadPoints().firstOrNull()?.elevation ?: 0.0)
        writer.endArray()
        writer.endObject()
    }

    /**
     * Writes a polygon with a single ring. The stored points are written in order and the first
     * point is written again at the end, because a GeoJSON linear ring must start and end at the
     * same position; three stored corners yield four positions.
     */
    fun writePolygon(writer: JsonWriter, item: Feature) {
        writer.name("geometry")
        writer.beginObject()
        writer.name("type").value("Polygon")
        writer.name("coordinates")
        writer.beginArray()
        writer.beginArray()
        val points = item.loadPoints()
        for (pt in points) {
            writer.beginArray()
            writer.value(pt.lon)
            writer.value(pt.lat)
            writer.value(pt.elevation)
            writer.endArray()
        }
        writer.beginArray()
        // With no points, this closing position becomes 0.0 in each coordinate and is the only
        // position in the ring.
        writer.value(item.loadPoints().firstOrNull()?.lon ?: 0.0)
        writer.value(item.loadPoints().firstOrNull()?.lat ?: 0.0)
        writer.value(item.loadPoints().firstOrNull()?.elevation ?: 0.0)
        writer.endArray()
        writer.endArray() // inner
        writer.endArray() // coordinates
        writer.endObject()
    }

    /**
     * Writes every track as a LineString feature. The track description goes out under the Remarks
     * property and track.length() under Length.
     */
    fun exportTracks(): String {
        val project = Project.current()!!
        val fn = "${project.name}_TRACKS.geojson"
        val writer =
            JsonWriter(OutputStreamWriter(FileOutputStream(File(AppDirectories.getExportDirectory(), fn))))
        writer.beginObject()
        writer.name("type").value("FeatureCollection")
        writer.name("name").value("Tracks")
        val tracks = Track.loadAll()
        writer.name("features")
        writer.beginArray()
        for (track in tracks) {
            writer.beginObject()
            writer.name("type").value("Feature")
            writer.name("properties")
            writer.beginObject()
            writer.name("Name").value(track.name)
            writer.name("Remarks").value(track.description)
            writer.name("Length").value(track.length())
            writer.endObject()
            writer.name("geometry")
            writer.beginObject()
            writer.name("type").value("LineString")
            writer.name("coordinates")
            writer.beginArray()
            val points = track.loadPoints()
            for (pt in points) {
                writer.beginArray()
                writer.value(pt.lon)
                writer.value(pt.lat)
                writer.value(pt.elevation)
                writer.endArray()
            }
            writer.endArray()
            writer.endObject()
            writer.endObject()
        }
        writer.endArray()
        writer.endObject()
        writer.close()
        return fn
    }
}
