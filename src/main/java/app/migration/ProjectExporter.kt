/*
 * Packs a project into a ".swmz" zip archive. The database goes under Projects/, media files under
 * Photos/ and, for the current project only, raw data files under RawData/. exportProject writes
 * the database entry first, then picks the media source: in-memory features and photos for the
 * current project (writeContentEntries), or SQL queries on the named project's database
 * (writePhotoEntries). collectRawFiles selects raw files by timestamp, and isFileLocked with
 * ProjectInstaller.copyFile swaps locked files for temp copies. The exporting flag is the only
 * shared state.
 */
package app.migration

import android.util.Log
import app.attributes.AttributeType
import app.attributes.Feature
import app.photo.Photo
import app.util.AppDirectories
import app.util.getStringOrEmpty
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.OverlappingFileLockException
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipOutputStream
import kotlin.math.max

object ProjectExporter {
    /**
     * Set to true at the start of exportProject and back to false only after the archive is
     * closed, so isExporting reports true for the whole write.
     */
    private var exporting = false

    fun isExporting(): Boolean {
        return exporting
    }

    /**
     * Project.current must be non-null, because the defaults and the branch below read it.
     * projectName picks the database that is read. exportName names both the archive and its
     * database entry, so a project can be exported under another name.
     */
    fun exportProject(
        projectName: String = Project.current!!.name,
        exportName: String = Project.current!!.name
    ) {
        exporting = true
        val exportDirectory = AppDirectories.getExportDirectory()
        val exportFile = File(exportDirectory, "$exportName.swmz")
        // A previous archive with the same name is deleted, so the new export replaces it instead
        // of adding to it.
        if (exportFile.exists()) exportFile.delete()
        exportFile.createNewFile()

        val out = FileOutputStream(exportFile)
        val zipOut = ZipOutputStream(BufferedOutputStream(out))

        zipOut.putNextEntry(ZipEntry("Projects/$exportName.swm2"))
        val dbFile = File(AppDirectories.getProjectsDirectory(), "$projectName.swm2")
        // The whole database is read into one buffer sized from the file length and written as a
        // single zip entry.
        val buffer = ByteArray(dbFile.length().toInt())
        FileInputStream(dbFile).read(buffer)
        zipOut.write(buffer)
        zipOut.closeEntry()

        // Only the open project is read from the in-memory model; any other project is read
        // through its own database file.
        if (projectName == Project.current!!.name) {
            writeContentEntries(zipOut)
        } else {
            writePhotoEntries(projectName, zipOut)
        }
        zipOut.close()
        exporting = false
    }

    /**
     * Returns the values of the feature's photo, audio and video fields in the layer's field
     * order. Fields with no value entry or a null value add nothing; empty strings are kept and
     * filtered by the caller.
     */
    private fun collectMediaNames(feature: Feature): ArrayList<String> {
        val values = feature.attributeValues
        val attributes = feature.layer.attributeFields
        val mediaNames = ArrayList<String>()

        for (attribute in attributes) {
            when (attribute.dataType) {
                AttributeType.PHOTO, AttributeType.AUDIO, AttributeType.VIDEO -> values[attribute.uuid]?.value?.let { name ->
                    mediaNames.add(name)
                }
                else -> Unit
            }
        }

        return mediaNames
    }

    @Throws(IOException::class)
    fun writeContentEntries(zipOut: ZipOutputStream) {
        // Names are not de-duplicated. A name listed twice makes the second putNextEntry throw
        // ZipException, which is caught below, so the export goes on.
        val mediaNameList = ArrayList<String>()

        for (feature in Feature.all) {
            mediaNameList.addAll(collectMediaNames(feature))
        }
        val photos = Photo.getAll()
        for (photo in photos) {
            mediaNameList.add(photo.fileName)
        }
        for (name in mediaNameList) {
            // Empty names and names with no file in the photos directory are skipped without a
            // message.
            if (name.isNotEmpty()) {
                val photo = File(AppDirectories.getPhotosDirectory(), name)
                if (photo.exists()) {
                    try {
                        zipOut.putNextEntry(ZipEntry("Photos/$name"))
                        val photoBuffer = ByteArray(photo.length().toInt())
                        FileInputStream(photo).let { it.read(photoBuffer);it.close() }
                        zipOut.write(photoBuffer)
                        zipOut.closeEntry()
                    } catch (error: ZipException) {
                        error.printStackTrace()
                    }
                }
            }
        }

        // Locked files come back as temp copies with the same name, so the RawData/ entry name is
        // the same either way.
        val rawDataFiles = collectRawFiles()

        for (file in rawDataFiles) {
            try {
                zipOut.putNextEntry(ZipEntry("RawData/${file.name}"))
                val rawBuffer = ByteArray(file.length().toInt())
                FileInputStream(file).let { it.read(rawBuffer);it.close() }
                zipOut.write(rawBuffer)
                zipOut.closeEntry()
            } catch (e2: ZipException) {
                e2.printStackTrace()
            }
        }
    }

    @Throws(IOException::class)
    fun collectRawFiles(): ArrayList<File> {
        val startTime = Project.current!!.startTime
        val endTime = Project.current!!.endTime
        val files = AppDirectories.getRawDataDirectory().listFiles() ?: return ArrayList()

        // Names that are not whole numbers are ignored here and in the selection loop below.
        val startReferenceFileArray = files.filter { file ->
            file.nameWithoutExtension.toLongOrNull()?.let {
                true
            } ?: false
        }

        val startReferenceArrayFileTime = startReferenceFileArray.map { file -> file.nameWithoutExtension.toLong() }.sorted()

        // With no numeric file names there is nothing to select.
        if (startReferenceArrayFileTime.isEmpty()) return ArrayList()

        // If no file is newer than startTime, the newest file is the one under way at project start.
        var startReference = startReferenceArrayFileTime.last()

        // The first timestamp after startTime steps back one. With startTime 50 and files 100, 200
        // the index is 0, and max keeps it at 0, so startReference is 100.
        for (index in startReferenceArrayFileTime.indices) {
            if (startReferenceArrayFileTime[index] > startTime) {
                startReference =  startReferenceArrayFileTime[max(index - 1, 0)]
                break
            }
        }

        val rawDataFileArray = ArrayList<File>()

        for (file in files) {
            if (file.nameWithoutExtension.toLongOrNull() != null) {
                // The lower bound is inclusive and the upper bound exclusive; a file named exactly
                // endTime is left out.
                if (file.nameWithoutExtension.toLong() >= startReference && file.nameWithoutExtension.toLong() < endTime) {
                    rawDataFileArray.add(file)
                }
            }
        }

        val resolvedRawDataFileArray = ArrayList<File>()

        for (file in rawDataFileArray) {
            // A file that another holder has locked is copied into the temp directory, and the
            // copy is exported in its place.
            if (isFileLocked(file)) {
                //ToDo make sure files in temp directory are deleted after
                val tempFile = File(AppDirectories.tempDirectory, file.name)
                ProjectInstaller.copyFile(file, tempFile)
                resolvedRawDataFileArray.add(tempFile)
            } else {
                resolvedRawDataFileArray.add(file)
            }
        }

        return resolvedRawDataFileArray
    }

    @Throws(IOException::class)
    fun writePhotoEntries(projectName: String, zipOut: ZipOutputStream) {
        val points = ArrayList<File>()

        val project = Project(projectName)
        val attrCursor = project.database.rawQuery(
            "SELECT value FROM attribute_values WHERE " +
                    "UPPER(data_type) = 'PHOTO' OR " +
                    "UPPER(data_type) = 'AUDIO' OR " +
                    "UPPER(data_type) = 'VIDEO';", null
        )
        if (attrCursor.moveToFirst()) {
            do {
                val fileName = attrCursor.getStringOrEmpty("value")
                if (fileName.isNotBlank()) {
                    val photo = File(AppDirectories.getPhotosDirectory(), fileName)
                    if (photo.exists()) {
                        points.add(photo)
                    }
                }
            } while (attrCursor.moveToNext())
        }
        attrCursor.close()
        // Files from the photos table are appended to the same list. A name found by both queries
        // is written twice, and the second attempt fails with a caught ZipException.
        val photoCursor = project.database.rawQuery("SELECT photo_path FROM photos;", null)
        if (photoCursor.moveToFirst()) {
            do {
                val fileName = photoCursor.getStringOrEmpty("photo_path")
                if (fileName.isNotBlank()) {
                    val photo = File(AppDirectories.getPhotosDirectory(), fileName)
                    if (photo.exists()) {
                        points.add(photo)
                    }
                }
            } while (photoCursor.moveToNext())
        }
        photoCursor.close()
        for (point in points) {
            if (point.exists()) {
                try {
                    zipOut.putNextEntry(ZipEntry("Photos/${point.name}"))
                    val photoBuffer = ByteArray(point.length().toInt())
                    FileInputStream(point).let { it.read(photoBuffer); it.close() }
                    zipOut.write(photoBuffer)
                    zipOut.closeEntry()
                } catch (error: ZipException) {
                    error.printStackTrace()
                }
            }
        }
        // The project is closed only after every entry is written; an exception thrown before this
        // point skips the close.
        project.close()
    }

    /**
     * Returns true when another holder has the file locked: tryLock gives null while another
     * program holds it, and throws while this one does. The channel is closed on every exit path.
     */
    @Throws(IOException::class)
    fun isFileLocked(file: File): Boolean {
        val channel = RandomAccessFile(file, "rw").channel
        val lock2 = try {
            channel.tryLock()
        } catch (overlappingFileLockException: OverlappingFileLockException) {
            Log.e("FILE_LOCK", "file is locked ${file.name}")
            channel.close()
            return true
        } catch (throwable: Throwable) {
            channel.close()
            // Other failures are passed on to the caller once the channel is closed.
            throw throwable
        }
        lock2?.release()
        channel.close()
        return lock2 == null
    }

}
