/*
 * Turns the chosen feature layers, and optionally photos and GPS tracks, into KML markup and
 * writes it as a plain .kml file or a .kmz zip archive. Each builder method adds XML strings to a
 * per-folder list in folders, keyed by layer title or by "_PHOTOS" and "_TRACKS". buildDocument
 * then joins those lists into the final lines. exportKml and exportKmz set isKml before building,
 * which decides whether icon styles may point at files/ paths inside the archive. exportKmz then
 * packs doc.kml together with photo files, a photo marker icon and custom layer icons.
 */
package app.export2

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.core.content.ContextCompat
import app.attributes.AttributeType
import app.attributes.Feature
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.attributes.PointSymbol
import app.attributes.Track
import app.attributes.TrackPoint
import app.gnss.FixType
import app.migration.Project
import app.photo.Photo
import app.util.AppDirectories
import app.util.ColorUtils
import app.util.UnitFormatter
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import np.com.softwel.nwash_cu.App
import np.com.softwel.nwash_cu.R

/**
 * Exports the selected layers, and optionally photos and tracks, as a KML file or a KMZ archive.
 */
class KmlExporter(
    private val fileName: String,
    private val exportPhotos: Boolean,
    private val exportTracks: Boolean,
    private val layers: ArrayList<String>
) {

    /**
     * Final output, one string per line, filled only by buildDocument; the export methods add the
     * ampersand escaping and CRLF endings when writing.
     */
    private val lines = ArrayList<String>()
    /**
     * Counts every emitted placemark, including each vertex and track. addTrack reads it to make
     * style ids, so after 5 placemarks the next track's style is P_5.
     */
    private var featureCount = 0
    /**
     * When true, lines and polygons also emit one point placemark per stored point; the shown code
     * never sets it to false.
     */
    private var includeVertices = true
    /**
     * Name/value pairs written into the document's ExtendedData after the project attributes.
     */
    private val extendedData = HashMap<String, String>()
    /**
     * Folder key to its body lines; being a HashMap, folder order in the output follows hash
     * order, not insertion order.
     */
    private var folders = HashMap<String, ArrayList<String>>()
    /**
     * True means a bare .kml file, so no style may reference a files/ path that only exists inside
     * a KMZ.
     */
    private var isKml = false

    // ── Point ──────────────────────────────────────────────────────────────

    private fun addPoint(feature: Feature) {
        // Only the first stored point is placed; a feature with no points is skipped and not
        // counted.
        val points = feature.loadPoints()
        if (points.isEmpty()) return
        val layer   = feature.layer
        val styleId = layer.title + "-PointStyle"
        // The layer's folder list must already exist; buildDocument creates it before calling
        // this, otherwise the !! throws.
        folders[layer.title]!!.add("<Placemark>")
        // An empty primary value falls back to the row id, e.g. row 12 in layer Trees is named
        // "Trees 12".
        val name = if (feature.primaryValue == "") feature.rowId.toString() else feature.primaryValue
        folders[layer.title]!!.add("<name>${layer.title} $name</name>")
        folders[layer.title]!!.add("<description>${buildDescription(feature)}</description>")
        folders[layer.title]!!.add("<styleUrl>#$styleId</styleUrl>")
        val p = points.first()
        folders[layer.title]!!.add("<Point>")
        // KML orders each tuple as longitude, latitude, altitude.
        folders[layer.title]!!.add("<coordinates>${p.lon},${p.lat},${p.elevation}</coordinates>")
        folders[layer.title]!!.add("</Point>")
        folders[layer.title]!!.add("</Placemark>")
        featureCount++
    }

    /**
     * Emits the two shared styles for a layer into its folder: "<title>-PointStyle" for points and
     * vertices, and "<title>-Style" for lines and polygons. It runs before the layer's features
     * are written, so their styleUrl references point at a defined style.
     */
    fun writeLayerStyle(layer: FeatureLayer) {
        val png    = layer.style.photoBytes
        // A custom PNG is used only for KMZ, because the href is an archive path that exportKmz
        // fills from the same photoBytes.
        val usePng = png != null && !isKml
        // The when has no else branch, so it has to cover every PointSymbol value.
        val href   = if (usePng) "files/icons/${layer.title}.png" else when (layer.style.shape) {
            PointSymbol.CIRCLE        -> "http://maps.google.com/mapfiles/kml/shapes/donut.png"
            PointSymbol.FILLED_CIRCLE -> "http://maps.google.com/mapfiles/kml/shapes/placemark_circle.png"
            PointSymbol.TRIANGLE      -> "http://maps.google.com/mapfiles/kml/shapes/triangle.png"
            PointSymbol.SQUARE        -> "http://maps.google.com/mapfiles/kml/shapes/square.png"
        }
        folders[layer.title]!!.add("<Style id=\"${layer.title}-PointStyle\">")
        folders[layer.title]!!.add("<IconStyle>")
        // Hosted shape icons are tinted with the layer color; a custom PNG keeps its own colors
        // and is only scaled.
        if (!usePng) {
            // KML colors are aabbggrr, which is why the ABGR conversion is used.
            folders[layer.title]!!.add("<color>${ColorUtils.toAbgrHex(layer.style.color)}</color>")
            folders[layer.title]!!.add("<scale>0.5</scale>")
        } else {
            folders[layer.title]!!.add("<scale>0.7</scale>")
        }
        folders[layer.title]!!.add("<Icon>"); folders[layer.title]!!.add("<href>$href</href>")
        folders[layer.title]!!.add("</Icon>")
        // Anchors the icon's center on the coordinate instead of its corner.
        folders[layer.title]!!.add("<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>")
        folders[layer.title]!!.add("</IconStyle>")
        // Label scale 0 hides names on the map while they still show in the place list.
        folders[layer.title]!!.add("<LabelStyle>"); folders[layer.title]!!.add("<scale>0</scale>")
        folders[layer.title]!!.add("</LabelStyle>")
        folders[layer.title]!!.add("</Style>")
        folders[layer.title]!!.add("<Style id=\"${layer.title}-Style\">")
        folders[layer.title]!!.add("<LineStyle>")
        folders[layer.title]!!.add("<color>${ColorUtils.toAbgrHex(layer.style.color)}</color>")
        folders[layer.title]!!.add("<width>3</width>"); folders[layer.title]!!.add("</LineStyle>")
        folders[layer.title]!!.add("<PolyStyle>")
        // Polygon fill uses fillColor, while outlines and lines use the layer color.
        folders[layer.title]!!.add("<color>${ColorUtils.toAbgrHex(layer.style.fillColor)}</color>")
        folders[layer.title]!!.add("</PolyStyle>")
        folders[layer.title]!!.add("</Style>")
    }

    // ── Photo ──────────────────────────────────────────────────────────────

    private fun addPhoto(ph: Photo) {
        // Writes into the _PHOTOS list, which buildDocument creates along with the PhotoIcon style
        // before calling this.
        folders["_PHOTOS"]!!.add("<Placemark>")
        // The image src matches the files/ entry that exportKmz writes for each photo file name;
        // CDATA keeps the HTML as text, and remarks are inserted raw.
        folders["_PHOTOS"]!!.add("<description><![CDATA[<img style=\"width:400px\" src=\"files/${ph.fileName}\"/><br/><b>${ph.remarks}</b>]]></description>")
        folders["_PHOTOS"]!!.add("<styleUrl>#PhotoIcon</styleUrl>")
        folders["_PHOTOS"]!!.add("<Point>")
        folders["_PHOTOS"]!!.add("<coordinates>${ph.longitude},${ph.latitude},${ph.elevation}</coordinates>")
        folders["_PHOTOS"]!!.add("</Point>"); folders["_PHOTOS"]!!.add("</Placemark>")
    }

    // ── Polygon ────────────────────────────────────────────────────────────

    private fun addPolygon(feature: Feature) {
        // The points are loaded only to test emptiness; the ring itself comes from
        // feature.coordinates.
        val points = feature.loadPoints()
        // A polygon with no stored points is deleted from storage and left out of the export.
        if (points.isEmpty()) { feature.delete(); return }
        val layer   = feature.layer
        val styleId = layer.title + "-Style"
        folders[layer.title]!!.add("<Placemark>")
        folders[layer.title]!!.add("<name>${feature.name}</name>")
        folders[layer.title]!!.add("<description>${buildDescription(feature)}</description>")
        folders[layer.title]!!.add("<styleUrl>#$styleId</styleUrl>")
        folders[layer.title]!!.add("<Polygon>")
        folders[layer.title]!!.add("<tessellate>1</tessellate>")
        folders[layer.title]!!.add("<outerBoundaryIs>")
        folders[layer.title]!!.add("<LinearRing>")
        folders[layer.title]!!.add("<coordinates>")
        // Build closed ring
        val coordinates = feature.coordinates
        // Coordinates become space-separated tuples, and the first one is repeated to close the
        // ring, e.g. A B C becomes A B C A.
        var coords = ""
        for (c in coordinates) coords += "${c.longitude},${c.latitude},${c.elevation} "
        // The non-empty check keeps coordinates[0] from being read when there are no coordinates.
        if (coords.isNotEmpty()) coords += "${coordinates[0].longitude},${coordinates[0].latitude},${coordinates[0].elevation} "
        // Trimming drops the trailing separator space left by the loop.
        folders[layer.title]!!.add(coords.trim { it <= ' ' })
        folders[layer.title]!!.add("</coordinates>")
        folders[layer.title]!!.add("</LinearRing>")
        folders[layer.title]!!.add("</outerBoundaryIs>")
        folders[layer.title]!!.add("</Polygon>")
        folders[layer.title]!!.add("</Placemark>")
        featureCount++
        if (includeVertices) addVertices(feature)
    }

    // ── Line ───────────────────────────────────────────────────────────────

    private fun addLine(feature: Feature) {
        // Same flow as addPolygon, but as an open LineString with no closing repeat of the first
        // point.
        val points = feature.loadPoints()
        if (points.isEmpty()) { feature.delete(); return }
        val layer   = feature.layer
        val styleId = layer.title + "-Style"
        folders[layer.title]!!.add("<Placemark>")
        folders[layer.title]!!.add("<name>${feature.name}</name>")
        folders[layer.title]!!.add("<description>${buildDescription(feature)}</description>")
        folders[layer.title]!!.add("<styleUrl>#$styleId</styleUrl>")
        folders[layer.title]!!.add("<LineString>")
        folders[layer.title]!!.add("<tessellate>1</tessellate>")
        folders[layer.title]!!.add("<coordinates>")
        var coords = ""
        // Each coordinate adds "lon,lat,elev " and the final trim removes the last space.
        for (c in feature.coordinates) coords += "${c.longitude},${c.latitude},${c.elevation} "
        folders[layer.title]!!.add(coords.trim { it <= ' ' })
        folders[layer.title]!!.add("</coordinates>")
        folders[layer.title]!!.add("</LineString>")
        folders[layer.title]!!.add("</Placemark>")
        featureCount++
        if (includeVertices) addVertices(feature)
    }

    // ── Track ──────────────────────────────────────────────────────────────

    private fun addTrack(track: Track) {
        // A track with no points is deleted from storage and skipped.
        val points = track.loadPoints()
        if (points.isEmpty()) { track.delete(); return }
        // Each track gets its own style because color is set per track; featureCount rises after
        // every track, so no two tracks in one build share an id.
        val styleId = "P_${featureCount}"
        folders["_TRACKS"]!!.add("<Style id=\"$styleId\">")
        folders["_TRACKS"]!!.add("<LineStyle>")
        folders["_TRACKS"]!!.add("<color>${ColorUtils.toAbgrHex(track.color)}</color>")
        folders["_TRACKS"]!!.add("<width>3</width>")
        folders["_TRACKS"]!!.add("</LineStyle>")
        folders["_TRACKS"]!!.add("<PolyStyle>")
        folders["_TRACKS"]!!.add("<color>${ColorUtils.toAbgrHex(track.color)}</color>")
        folders["_TRACKS"]!!.add("</PolyStyle>")
        folders["_TRACKS"]!!.add("</Style>")
        folders["_TRACKS"]!!.add("<Placemark>")
        folders["_TRACKS"]!!.add("<name>${track.name}</name>")
        folders["_TRACKS"]!!.add("<description>${track.description}</description>")
        folders["_TRACKS"]!!.add("<styleUrl>#$styleId</styleUrl>")
        folders["_TRACKS"]!!.add("<LineString>")
        folders["_TRACKS"]!!.add("<tessellate>1</tessellate>")
        folders["_TRACKS"]!!.add("<coordinates>")
        var coords = ""
        // Track geometry comes from the loaded points' lon, lat and elevation, not from a
        // coordinates list.
        for (p in points) coords += "${p.lon},${p.lat},${p.elevation} "
        folders["_TRACKS"]!!.add(coords.trim { it <= ' ' })
        folders["_TRACKS"]!!.add("</coordinates>")
        folders["_TRACKS"]!!.add("</LineString>")
        folders["_TRACKS"]!!.add("</Placemark>")
        featureCount++
    }

    // ── Vertices ───────────────────────────────────────────────────────────

    private fun addVertices(feature: Feature) {
        // Adds one point placemark per stored point, all sharing the layer's point style, and each
        // one adds to featureCount.
        val points = feature.loadPoints()
        val layer  = feature.layer
        val styleId = layer.title + "-PointStyle"
        for (v in points) {
            folders[layer.title]!!.add("<Placemark>")
            // Same naming fallback as addPoint, with " vertex" added so vertices can be told apart
            // from the feature.
            val name = if (feature.primaryValue == "") feature.rowId.toString() else feature.primaryValue
            folders[layer.title]!!.add("<name>${layer.title} $name vertex</name>")
            folders[layer.title]!!.add("<description>${buildVertexDescription(feature, v)}</description>")
            folders[layer.title]!!.add("<styleUrl>#$styleId</styleUrl>")
            folders[layer.title]!!.add("<Point>")
            folders[layer.title]!!.add("<coordinates>${v.lon},${v.lat},${v.elevation}</coordinates>")
            folders[layer.title]!!.add("</Point>")
            folders[layer.title]!!.add("</Placemark>")
            featureCount++
        }
    }

    // ── Descriptions ───────────────────────────────────────────────────────

    private fun buildDescription(item: Feature): String {
        // Builds the CDATA HTML body: a header with layer, id and remarks, a position block for
        // point features, then a table of attributes in the layer's field order.
        val layer  = item.layer
        val attrs  = layer.attributeFields
        val values = item.attributeValues
        var desc   = " <![CDATA[<h4>Layer: ${layer.title}<br/>"
        desc += "Feature ID: ${item.rowId}<br/>"
        desc += "Remarks: ${item.remarks}</h4>"
        // POINT features are only reached through addPoint, which has already returned for empty
        // point lists, so first() has a point to read.
        if (item.geometryType == GeometryType.POINT) {
            val p = item.loadPoints().first()
            desc += "<h4>Time:  ${UnitFormatter.formatDateTime(p.time)}<br/>"
            desc += "Latitude: ${UnitFormatter.formatCoordinate(p.lat)}<br/>"
            desc += "Longitude: ${UnitFormatter.formatCoordinate(p.lon)}<br/>"
            desc += "Elevation:  ${UnitFormatter.formatLengthWhole(p.elevation)}<br/>"
            val q = FixType.fromValue(item.loadPoints().first().fixQuality)
            // FixType.Invalid marks a point that was drawn rather than measured, and it is
            // labelled as such.
            desc += if (q != FixType.Invalid) "Fix Quality: ${q.label}<br/>" else "Drawn Point<br/>"
            desc += "</h4>"
        }
        if (attrs.isNotEmpty()) {
            desc += "<table border='1'>"
            val keys = values.keys
            for (a in attrs) {
                desc += " <tr><td>${a.fieldName}</td>"
                // Values are keyed by attribute uuid; a field with no stored value still gets an
                // empty cell, so each row keeps two columns.
                if (keys.contains(a.uuid)) {
                    when (a.dataType) {
                        AttributeType.PHOTO -> {
                            // A photo value is a file name shown from files/; a blank value gives
                            // an empty cell.
                            desc += if (values[a.uuid]!!.value.isBlank()) "<td></td></tr>"
                            else "<td><img src='files/${values[a.uuid]!!.value}' width='200' /></td></tr>"
                        }
                        // Text, numeric and option values are inserted as-is inside the cell.
                        AttributeType.TEXT, AttributeType.NUMERIC, AttributeType.OPTIONS ->
                            desc += "<td>${values[a.uuid]!!.value}</td></tr>"
                        else -> {}
                    }
                } else desc += "<td></td></tr>"
            }
            desc += "</table>"
        }
        desc += "]]>"
        return desc
    }

    /**
     * Vertex variant: adds the point's sequence number, shows instrument height only when it is
     * nonzero, and shows speed only for measured fixes.
     */
    private fun buildVertexDescription(item: Feature, pt: TrackPoint): String {
        var desc = " <![CDATA[<h4>Layer: ${item.layer.title}<br/>"
        desc += "Feature ID: ${item.rowId}<br/>"
        desc += "Sequence: ${pt.seq}</h4>"
        desc += "<h4>Time:  ${UnitFormatter.formatDateTime(pt.time)}<br/>"
        desc += "Latitude: ${UnitFormatter.formatCoordinate(pt.lat)}<br/>"
        desc += "Longitude: ${UnitFormatter.formatCoordinate(pt.lon)}<br/>"
        desc += "Elevation:  ${UnitFormatter.formatLengthWhole(pt.elevation)}<br/>"
        // An instrument height of exactly 0.0 is treated as not recorded and left out.
        if (pt.instrumentHeight != 0.0) desc += "Instrument Ht:  ${UnitFormatter.formatLengthWhole(pt.instrumentHeight)}<br/>"
        val q = FixType.fromValue(pt.fixQuality)
        desc += if (q != FixType.Invalid) "GNSS Fix Quality: ${q.label}<br/>Speed:  ${UnitFormatter.formatSpeed(pt.speed)}<br/>" else "Drawn Point<br/>"
        desc += "</h4>]]>"
        return desc
    }

    // ── Build document ─────────────────────────────────────────────────────

    private fun buildDocument() {
        // Folders and lines are rebuilt so that a second export on the same instance does not
        // repeat content.
        folders = HashMap()
        lines.clear()
        if (exportPhotos) {
            val photos = Photo.getAll()
            if (photos.isNotEmpty()) {
                folders["_PHOTOS"] = ArrayList()
                folders["_PHOTOS"]!!.add("<Style id=\"PhotoIcon\">")
                // A bare KML has no files/image.png, so there the photo style keeps only its label
                // style.
                if (!isKml) {
                    folders["_PHOTOS"]!!.add("<IconStyle>")
                    folders["_PHOTOS"]!!.add("<scale>0.5</scale>")
                    folders["_PHOTOS"]!!.add("<Icon>")
                    folders["_PHOTOS"]!!.add("<href>files/image.png</href>")
                    folders["_PHOTOS"]!!.add("</Icon>")
                    folders["_PHOTOS"]!!.add("<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>")
                    folders["_PHOTOS"]!!.add("</IconStyle>")
                }
                folders["_PHOTOS"]!!.add("<LabelStyle>")
                folders["_PHOTOS"]!!.add("<scale>0.6</scale>")
                folders["_PHOTOS"]!!.add("</LabelStyle>")
                folders["_PHOTOS"]!!.add("</Style>")
                // The _PHOTOS folder is created only when at least one photo exists, so no empty
                // folder is written.
                for (ph in photos) addPhoto(ph)
            }
        }
        if (exportTracks) {
            val tracks = Track.loadAll()
            if (tracks.isNotEmpty()) {
                // Like photos, the _TRACKS folder exists only when at least one track was loaded.
                folders["_TRACKS"] = ArrayList()
                for (tr in tracks) addTrack(tr)
            }
        }
        // Layers are matched by title against the constructor list; unlisted layers and empty
        // layers get no folder.
        for (layer in FeatureLayer.getAllLayers().filter { layers.contains(it.title) }) {
            val features = layer.features
            if (features.isNotEmpty()) {
                // getOrPut reuses an existing list, so selected layers that share a title write
                // into one folder.
                folders.getOrPut(layer.title) { ArrayList() }
                writeLayerStyle(layer)
                // Geometry types other than these three get styles but no placemarks.
                when (layer.geomType) {
                    GeometryType.POINT   -> features.forEach { addPoint(it) }
                    GeometryType.LINE    -> features.forEach { addLine(it) }
                    GeometryType.POLYGON -> features.forEach { addPolygon(it) }
                    else -> {}
                }
            }
        }

        lines.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        lines.add("<kml xmlns=\"http://www.opengis.net/kml/2.2\">")
        lines.add("<Document>")
        lines.add("<name>$fileName</name>")
        // Requires an open project; the !! throws when there is none.
        val project = Project.current!!
        val attributes = project.getAttributes()
        // The ExtendedData element is written only when there is at least one project attribute or
        // extra pair.
        if (attributes.size + extendedData.size > 0) {
            lines.add("<ExtendedData>")
            for (a in attributes) {
                lines.add("<Data name=\"${a.attributeName}\">")
                lines.add("    <value>${a.attributeValue}</value>")
                lines.add("</Data>")
            }
            for (a in extendedData.keys) {
                lines.add("<Data name=\"$a\">")
                lines.add("    <value>${extendedData[a]}</value>")
                lines.add("</Data>")
            }
            lines.add("</ExtendedData>")
        }
        lines.add("<open>0</open>")
        lines.add("<description>Exported using ${App.context.getString(R.string.app_name)}</description>")
        // Each folder is named by its key, so photos and tracks appear as _PHOTOS and _TRACKS.
        for (a in folders.keys) {
            folders[a]?.let {
                lines.add("<Folder>")
                lines.add("<name>$a</name>")
                lines.add("<visibility>1</visibility>")
                lines.add("<open>0</open>")
                for (line in it) lines.add(line)
                lines.add("</Folder>")
            }
        }
        lines.add("</Document>")
        lines.add("</kml>")
    }

    /**
     * Lists the file names to pack into the KMZ: every photo file name when photos are exported,
     * plus the labels of each non-empty selected layer. Names are kept in order, duplicates
     * included.
     */
    fun collectIconFiles(): ArrayList<String> {
        val list = ArrayList<String>()
        if (exportPhotos) Photo.getAll().forEach { list.add(it.fileName) }
        for (layer in FeatureLayer.getAllLayers().filter { layers.contains(it.title) }) {
            if (layer.features.isNotEmpty()) list.addAll(layer.getLabels())
        }
        return list
    }

    fun exportKml() {
        // Must be set before buildDocument so that styles avoid archive-relative icon paths.
        isKml = true
        buildDocument()
        val kmlFile = File(AppDirectories.exportDirectory, "$fileName.kml")
        // Replaces any earlier export with the same name.
        if (kmlFile.exists()) kmlFile.delete()
        kmlFile.createNewFile()
        // Encoded as UTF-8 to match the XML declaration on the first line.
        val writer = BufferedWriter(OutputStreamWriter(FileOutputStream(kmlFile), Charsets.UTF_8), 8192)
        // Every line is escaped only here, by turning each & into &amp;. The builders must
        // therefore emit raw ampersands; an &amp; written earlier would come out as &amp;amp;.
        // Other XML-special characters in titles and values pass through unchanged.
        for (line in lines) writer.write(line.replace("&", "&amp;") + "\r\n")
        writer.close()
    }

    fun exportKmz() {
        // False lets layer and photo styles reference icons packed under files/.
        isKml = false
        buildDocument()
        val kmzFile = File(AppDirectories.exportDirectory, "$fileName.kmz")
        if (kmzFile.exists()) kmzFile.delete()
        kmzFile.createNewFile()
        val zos = ZipOutputStream(BufferedOutputStream(FileOutputStream(kmzFile)))
        // doc.kml is written first, because KMZ readers take the first .kml entry as the main
        // document.
        zos.putNextEntry(ZipEntry("doc.kml"))
        for (line in lines) zos.write((line.replace("&", "&amp;") + "\r\n").toByteArray(Charsets.UTF_8))
        zos.closeEntry()

        // Names missing from the photos directory are skipped. Any failure while adding an entry,
        // such as a repeated name, is logged, and the loop moves on.
        val iconFiles = collectIconFiles()
        for (f in iconFiles) {
            val file = File(AppDirectories.photosDirectory, f)
            if (file.exists()) {
                try {
                    zos.putNextEntry(ZipEntry("files/$f"))
                    // Reads the whole file into memory.
                    val bytes = FileInputStream(file).use { it.readBytes() }
                    zos.write(bytes)
                    zos.closeEntry()
                } catch (e: Exception) { e.printStackTrace() }
            }
        }

        // Renders the photo marker drawable as a PNG for files/image.png, which the PhotoIcon
        // style references; the cast needs the resource to be a bitmap drawable. It is written
        // even when no photos were exported.
        val drawable = ContextCompat.getDrawable(App.context, R.drawable.map_photo) as BitmapDrawable
        val bos = ByteArrayOutputStream()
        drawable.bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
        val photoBytes = bos.toByteArray()
        zos.putNextEntry(ZipEntry("files/image.png"))
        zos.write(photoBytes)
        zos.closeEntry()

        val selectedLayers = FeatureLayer.getAllLayers().filter { layers.contains(it.title) }
        val seen  = HashSet<String>()
        val deduped = ArrayList<FeatureLayer>()
        // seen.add returns false for a title already seen, so each title's icon entry is added
        // only once.
        for (l in selectedLayers) if (seen.add(l.title)) deduped.add(l)
        for (layer in deduped) {
            // Only layers that got a folder, meaning they had features, and that have a custom
            // icon are packed, matching the href chosen in writeLayerStyle.
            if (folders.containsKey(layer.title) && layer.style.photoBytes != null) {
                val entry = ZipEntry("files/icons/${layer.title}.png")
                try {
                    zos.putNextEntry(entry)
                    zos.write(layer.style.photoBytes!!)
                    zos.closeEntry()
                } catch (e: Exception) { e.printStackTrace() }
            }
        }
        // Closing writes the zip's central directory, and the archive cannot be read without it.
        zos.close()
    }
}
