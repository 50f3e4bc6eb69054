/*
 * Prepares the app's storage at startup and provides small file read and write helpers. initialize
 * sets Apache POI's XML factory properties, creates each AppDirectories folder, starts the GNSS
 * controller, adds map folders on removable media and then runs the projects migration check
 * before calling onComplete. onComplete is called directly, or later through the migration task's
 * onFinished. It is not called at all if a folder cannot be created. The read helpers turn a
 * missing file into null or an empty list rather than an exception.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import app.gnss.GnssSession
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference
import np.com.softwel.nwash_cu.App

//Functions that interact with the disk

object StorageHelper {
    /**
     * Migration runs only when a Projects folder exists under the app's external files directory.
     * The activity is held weakly by the task, and onComplete is passed on as its onFinished.
     */
    private fun runProjectsCheck(ac: Activity, onComplete: () -> Unit) {
        //check if we need to run the projects migration
        var currentLocation = App.AppContext.getExternalFilesDir(null)!!.absolutePath + "/"
        var rootDir = File(currentLocation)
        var projectsDir = File(rootDir, "Projects")

        if(projectsDir.exists()) {
            //run the migration
            val dataMigrator = DataMigrationTask(rootDir, WeakReference(ac), true)
            // The callback is assigned before execute so the task has it whenever it finishes.
            dataMigrator.onFinished = onComplete
            dataMigrator.execute()
        } else {
            onComplete()
        }
    }

    /**
     * Invokes onComplete directly.
     */
    private fun runCallback(ac: Activity, onComplete: () -> Unit) {
        onComplete()
    }

    /**
     * Copies a document's content, reached through the content resolver, into destination under
     * the document's own name. Returns null when the resolver gives no stream. A null document
     * name throws at the !! below. An existing file of that name is truncated and overwritten.
     */
    fun copyDocumentTo(df: DocumentFile, destination: File): File? {
        val iStream: InputStream? = App.AppContext.contentResolver.openInputStream(df.uri)

        if (iStream != null) {
            val dest = File(destination, df.name!!)
            val fOutputStream = FileOutputStream(dest)
            val buf = ByteArray(1024)
            var len: Int
            // Copies in 1024-byte chunks until read returns 0 or -1.
            while (true) {
                len = iStream.read(buf)
                if (len > 0) {
                    fOutputStream.write(buf, 0, len)
                } else {
                    break
                }
            }

            fOutputStream.flush()
            iStream.close()

            fOutputStream.close()

            return dest
        }

        return null
    }

    /**
     * Builds NwashWaterQuality/Maps with its mbtiles, kml, shapefiles, geojson and geopackage
     * subfolders under every removable media root. Roots that are not removable are skipped. mkdir
     * results are ignored, so a folder that already exists or cannot be made causes no error.
     */
    fun createMapFolders() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //we also need to create our map directories on
            //external storage, if they exist
            val externalRoots: Array<File> = App.AppContext.externalMediaDirs

            val nonEmulatedExternalRoots = mutableListOf<File>()

            for (externalRoot in externalRoots) {
                var removable = false

                // If the removable check throws, the root is treated as not removable and skipped.
                try {
                    removable = Environment.isExternalStorageRemovable(externalRoot)
                } catch (e: Exception) {
                }

                if (removable) {
                    nonEmulatedExternalRoots.add(externalRoot)
                }
            }

            for (externalRoot in nonEmulatedExternalRoots) {
                //External SD card roots exist, so create our folders under it
                externalRoot.mkdirs()

                //Folder under media directory on SD card
                val baseDirectory = File(externalRoot, "NwashWaterQuality")

                val mapsDirectory = File(baseDirectory, "Maps")

                // mkdir creates one level only, so each parent is made before its children.
                baseDirectory.mkdir()
                mapsDirectory.mkdir()

                File(mapsDirectory, "mbtiles").mkdir()
                File(mapsDirectory, "kml").mkdir()
                File(mapsDirectory, "shapefiles").mkdir()
                File(mapsDirectory, "geojson").mkdir()
                File(mapsDirectory, "geopackage").mkdir()
            }

        }
    }

    fun initialize(ac: Activity, onComplete: () -> Unit): Boolean {
        // These properties point Apache POI's StAX lookups at the Aalto implementations. They must
        // be set before POI first reads or writes XML.
        System.setProperty("org.apache.poi.javax.xml.stream.XMLInputFactory", "com.fasterxml.aalto.stax.InputFactoryImpl")
        System.setProperty("org.apache.poi.javax.xml.stream.XMLOutputFactory", "com.fasterxml.aalto.stax.OutputFactoryImpl")
        System.setProperty("org.apache.poi.javax.xml.stream.XMLEventFactory", "com.fasterxml.aalto.stax.EventFactoryImpl")

        // Folders are created with mkdir, one level at a time, so each parent appears in this list
        // before its children. For example, baseDirectory comes before conditionUpdateDirectory,
        // and mapsDirectory comes before mbtiles.
        val directories = listOf(
            AppDirectories.baseDirectory,
            AppDirectories.conditionUpdateDirectory,
            AppDirectories.projectsDirectory,
            AppDirectories.mapsDirectory,
            AppDirectories.mbtilesDirectory,
            AppDirectories.kmlDirectory,
            AppDirectories.shapefilesDirectory,
            AppDirectories.geojsonDirectory,
            AppDirectories.geopackageDirectory,
            AppDirectories.photosDirectory,
            AppDirectories.exportDirectory,
            AppDirectories.templatesDirectoryForMode,
            AppDirectories.tempDirectory,
            AppDirectories.rawDataDirectory,
            AppDirectories.geoidsDirectory,
            AppDirectories.importDirectory
        )

        //First ensure all the folders exist
        for (directory in directories) {
            // Existing folders are left alone. Only missing ones are created and logged.
            if (!directory.exists()) {
                val mkdirSuccess = directory.mkdir()

                if (mkdirSuccess) {
                    Log.e("CreateFolder", "Created Folder ${directory.absolutePath}")
                } else {
                    Log.e("CreateFolder", "Unable to create Folder ${directory.absolutePath}")
                    // Stops at the first folder that cannot be made. The GNSS controller is not
                    // started and onComplete is never called.
                    return false
                }
            }
        }

        // The GNSS controller starts only after every listed folder exists.
        GnssSession.controller.start()

        //create the various map folders
        createMapFolders()

        // On versions before Lollipop the migration check is skipped and completion is immediate.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //do nwash data checks
            runProjectsCheck(ac) { runCallback(ac, onComplete) }
        } else {
            onComplete()
        }

        return true
    }

    /**
     * Returns absolute paths of removable media roots, or an empty list if none is found.
     */
    fun getExternalStorageRoots(): List<String> {
        var externalLocations = mutableListOf<String>()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            val externalRoots: Array<File> = App.AppContext.externalMediaDirs

            for (externalRoot in externalRoots) {
                var isRemovable = false

                try {
                    // A failure here is logged and that root is left out.
                    isRemovable = Environment.isExternalStorageRemovable(externalRoot)
                } catch(e: Exception) {
                    e.printStackTrace()
                }

                if (isRemovable) {
                    externalLocations.add(externalRoot.absolutePath)
                }
            }
        } else {
            // Use secondary storage
            var rawExternalStorage: String? = System.getenv("SECONDARY_STORAGE")

            // Falls back to EXTERNAL_SDCARD_STORAGE when SECONDARY_STORAGE is unset or empty.
            if (rawExternalStorage.isNullOrEmpty()) {
                rawExternalStorage = System.getenv("EXTERNAL_SDCARD_STORAGE")
            }

            // The value is split on colons and trailing empty pieces are dropped. For example,
            // "/a:/b:" gives ["/a", "/b"].
            rawExternalStorage?.split(":".toRegex())?.dropLastWhile { it.isEmpty() }?.let {
                externalLocations.addAll(it)
            }
        }

        return externalLocations
    }

    /**
     * Reads the raw resource line by line and ends every line with '\n', so "a\nb" comes back as
     * "a\nb\n". Returns null on an IOException.
     */
    fun readRawResource(ctx: Context, resId: Int): String? {
        val inputStream : InputStream = ctx.resources.openRawResource(resId)

        val inputStreamReader = InputStreamReader(inputStream)
        val bufferedReader = BufferedReader(inputStreamReader)
        val textBuilder = StringBuilder()

        try {
            var line = bufferedReader.readLine()

            while(line != null)
            {
                textBuilder.append(line).append('\n')
                line = bufferedReader.readLine()
            }
        }
        catch (e: IOException) {
            return null
        }

        return textBuilder.toString()
    }

    /**
     * Reads as many bytes as the file length reports and decodes them as UTF-8. Only a missing
     * file returns null; other IOExceptions propagate to the caller.
     */
    fun readFileText(f: String): String? {

        try {
            val file = File(f)
            val fis = FileInputStream(file)
            val size = file.length().toInt()
            val buffer = ByteArray(size)
            fis.read(buffer)
            fis.close()

            return String(buffer, Charsets.UTF_8)

        } catch (e: FileNotFoundException) {

        }

        return null
    }

    /**
     * Returns every line without terminators. A missing file gives an empty list. A read error
     * partway through returns the lines read so far, and the reader is closed in every case once
     * it is opened.
     */
    fun readLines(file: File): ArrayList<String> {
        var returnMe = ArrayList<String>()

        var reader: BufferedReader

        try {
            val fileReader = FileInputStream(file)
            val streamReader = InputStreamReader(fileReader)
            reader = BufferedReader(streamReader)

        } catch(e: FileNotFoundException) {
            return returnMe
        }

        try {
            var line: String? = reader.readLine()
            while (line != null) {
                returnMe.add(line)
                line = reader.readLine()
            }
        } catch(e: IOException) {
            //return anyway
        } finally {
            try { reader.close() } catch (e: IOException) { }
        }

        return returnMe
    }

    /**
     * Replaces any existing content of file with text, encoded in the platform default charset.
     * Errors propagate to the caller.
     */
    fun writeText(file: File, text: String) {
        val fileWriter = FileOutputStream(file)
        val streamWriter = OutputStreamWriter(fileWriter)
        val writer = BufferedWriter(streamWriter)

        writer.write(text)
        writer.close()
    }
}
