package app.util

import android.os.Build
import android.os.Environment
import java.io.File
import np.com.softwel.nwash_cu.App

// Class containing references to the application's important directories
object AppDirectories {
    val baseDirectory: File
        get() {
            // Before Android 11 the shared external storage root is used directly; from Android 11
            // the app's media directory is used instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // We should use external storage directly
                val extDir = Environment.getExternalStorageDirectory()
                return File(extDir.absolutePath + "/NWASH")
            } else {
                // Search for the emulated external storage directory
                val externalRoots: Array<File> = App.AppContext.externalMediaDirs
                val mediaDirs = mutableListOf<File>()
                for (externalRoot in externalRoots) {
                    var emulated = false
                    try {
                        // A root whose removable state cannot be queried is left out of the
                        // candidates.
                        emulated = !Environment.isExternalStorageRemovable(externalRoot)
                    } catch (e: Exception) {
                    }
                    if (emulated) {
                        mediaDirs.add(externalRoot)
                    }
                }
                // If there are no emulated storage paths, use the app's external files directory instead
                if (mediaDirs.size == 0) return App.AppContext.getExternalFilesDir(null)!!
                // Return the first emulated storage location
                return mediaDirs.first()
            }
        }

    // The directory for the cache
    val cacheDirectory: File
        get() = App.AppContext.externalCacheDir!!

    // The application's main projects directory
    @get:JvmName("projectsDirectoryValue")
    val projectsDirectory: File
        get() = File(conditionUpdateDirectory, "Projects")

    // Export directory
    @get:JvmName("exportDirectoryValue")
    val exportDirectory: File
        get() = File(conditionUpdateDirectory, "Export")

    // The geoids directory
    val geoidsDirectory: File
        get() = File(conditionUpdateDirectory, "Geoids")

    /**
     * All subfolders hang off the getters, so each access recomputes the base path from the
     * current storage state.
     */
    val geojsonDirectory: File
        get() = File(mapsDirectory, "geojson")

    val geopackageDirectory: File
        get() = File(mapsDirectory, "geopackage")

    @get:JvmName("rawDataDirectoryValue")
    val rawDataDirectory: File
        get() = File(conditionUpdateDirectory, "RawData")

    val importDirectory: File
        get() = File(conditionUpdateDirectory, "Import")

    // The application's KML files directory
    val kmlDirectory: File
        get() = File(mapsDirectory, "kml")

    // The directory containing all the maps
    val mapsDirectory: File
        get() = File(conditionUpdateDirectory, "Maps")

    // The MBTiles directory
    val mbtilesDirectory: File
        get() = File(mapsDirectory, "mbtiles")

    // The map projects directory
    @get:JvmName("mapProjectsDirectoryValue")
    val mapProjectsDirectory: File
        get() = File(conditionUpdateDirectory, "MapProjects")

    // The directory where photos are stored
    @get:JvmName("photosDirectoryValue")
    val photosDirectory: File
        get() = File(conditionUpdateDirectory, "Photos")

    // The shapefiles directory
    val shapefilesDirectory: File
        get() = File(mapsDirectory, "shapefiles")

    // The main application directory
    @get:JvmName("conditionUpdateDirectoryValue")
    val conditionUpdateDirectory: File
        get() = File(baseDirectory, "ConditionUpdate")

    val templatesDirectory: File
        get() = File(conditionUpdateDirectory, "Templates")

    // Templates folder chosen by the license type
    val templatesDirectoryForMode: File
        get() = if (App.licenseType == AppLicense.EVALUATION) templatesDirectory else File(App.AppContext.filesDir, "Templates")


    // Temp directory
    val tempDirectory: File
        get() = File(conditionUpdateDirectory, "Temp")

    fun getProjectsDirectory(): File = projectsDirectory

    fun getExportDirectory(): File = exportDirectory

    fun getMapProjectsDirectory(): File = mapProjectsDirectory

    fun getPhotosDirectory(): File = photosDirectory

    fun getConditionUpdateDirectory(): File = conditionUpdateDirectory

    fun getRawDataDirectory(): File = rawDataDirectory
}
