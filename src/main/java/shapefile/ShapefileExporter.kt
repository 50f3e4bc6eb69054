/*
 * Exports app data as shapefile sets in the export directory. Each function derives four paths
 * from one base name, writes the .dbf table through DbfWriter, turns its source data into
 * LatLngHeight lists, and hands them to a geometry writer that writes the .shp, .shx and .prj
 * files. Every function returns bare file names, not full paths, in the order shp, shx, dbf, prj.
 */
package shapefile

import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.attributes.Track
import app.util.AppDirectories
import app.util.LatLngHeight
import app.util.sanitizeLayerName
import java.io.File
import app.photo.Photo

object ShapefileExporter {
    /**
     * Returns the object itself.
     */
    val instance get() = this

    fun exportLayer(
        layer: FeatureLayer,
        is2D: Boolean,
        layerFileName: String = "${layer.title}${if (is2D) "_2d" else ""}"
    ): ArrayList<String> {
        // Only exportLayer sanitizes its base name. With the default name and is2D true, a layer
        // titled "roads" is sanitized from "roads_2d".
        val fileName = sanitizeLayerName(layerFileName)
        val shpFile = File(AppDirectories.exportDirectory, "$fileName.shp").absolutePath
        val shxFile = File(AppDirectories.exportDirectory, "$fileName.shx").absolutePath
        val dbfFile = File(AppDirectories.exportDirectory, "$fileName.dbf").absolutePath
        val prjFile = File(AppDirectories.exportDirectory, "$fileName.prj").absolutePath

        val shpName = "$fileName.shp"
        val shxName = "$fileName.shx"
        val dbfName = "$fileName.dbf"
        val prjName = "$fileName.prj"

        DbfWriter(dbfFile).writeLayer(layer)

        // There is one coordinate list per feature, in feature order.
        val coordinates = ArrayList(layer.features.map { it.coordinates })
        // The layer's geometry type chooses the writer, and is2D is passed to it unchanged.
        when (layer.geomType) {
            GeometryType.POINT   -> PointWriter(shpFile, shxFile, prjFile, is2D).writePoints(coordinates)
            GeometryType.LINE    -> PolylineWriter(shpFile, shxFile, prjFile, is2D).writeLines(coordinates)
            GeometryType.POLYGON -> PolygonShapefileWriter(shpFile, shxFile, prjFile, is2D).write(coordinates)
        }
        return arrayListOf(shpName, shxName, dbfName, prjName)
    }

    /**
     * Writes every photo as a point to a set named "photos" by default, with the photo table as
     * its .dbf.
     */
    fun exportPoints(
        fileName: String = "photos"
    ): ArrayList<String> {
        val shpFile = File(AppDirectories.exportDirectory, "$fileName.shp").absolutePath
        val shxFile = File(AppDirectories.exportDirectory, "$fileName.shx").absolutePath
        val dbfFile = File(AppDirectories.exportDirectory, "$fileName.dbf").absolutePath
        val prjFile = File(AppDirectories.exportDirectory, "$fileName.prj").absolutePath

        val shpName = "$fileName.shp"
        val shxName = "$fileName.shx"
        val dbfName = "$fileName.dbf"
        val prjName = "$fileName.prj"

        // The table is written before the geometry files.
        DbfWriter(dbfFile).writePhotoTable()

        // One point per photo, always written with is2D false.
        val points = ArrayList(Photo.getAll().map { LatLngHeight(it.latitude, it.longitude, it.elevation) })
        PointWriter(shpFile, shxFile, prjFile, false).writePointShapefile(points)

        return arrayListOf(shpName, shxName, dbfName, prjName)
    }

    /**
     * The default base name is "tracks", or "tracks_2d" when is2D is true.
     */
    fun exportPolygons(
        is2D: Boolean,
        fileName: String = "tracks${if (is2D) "_2d" else ""}"
    ): ArrayList<String> {
        val shpFile = File(AppDirectories.exportDirectory, "$fileName.shp").absolutePath
        val shxFile = File(AppDirectories.exportDirectory, "$fileName.shx").absolutePath
        val dbfFile = File(AppDirectories.exportDirectory, "$fileName.dbf").absolutePath
        val prjFile = File(AppDirectories.exportDirectory, "$fileName.prj").absolutePath

        val shpName = "$fileName.shp"
        val shxName = "$fileName.shx"
        val dbfName = "$fileName.dbf"
        val prjName = "$fileName.prj"

        DbfWriter(dbfFile).writeTrackTable()

        // Each track becomes one list of points carrying latitude, longitude, elevation and speed.
        val trackPoints = ArrayList(Track.loadAll().map {
            it.loadPoints().map { trkPt ->
                LatLngHeight(trkPt.lat, trkPt.lon, trkPt.elevation, trkPt.speed)
            }
        })
        // Tracks are written as line records through PolylineWriter.
        PolylineWriter(shpFile, shxFile, prjFile, is2D).writeLines(trackPoints)

        return arrayListOf(shpName, shxName, dbfName, prjName)
    }
}
