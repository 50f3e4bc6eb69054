/*
 * Writes dBase IV attribute tables to the one path given at construction: one for a feature layer,
 * one for all photos and one for all tracks. Each method builds its column list, deletes any file
 * at that path, creates a new table and writes one record per item. Calling a second method on the
 * same instance therefore replaces the first table. writeLayer adds fixed underscore-prefixed
 * columns, then geometry columns chosen by the layer's type, then one column per attribute field,
 * named through buildDbfFieldNames.
 */
package shapefile

import app.attributes.AttributeField
import app.attributes.AttributeType
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.attributes.Track
import app.util.UnitFormatter
import app.util.sanitizeAttributeName
import dbf.DbfField
import dbf.DbfFile
import dbf.DbfRecord
import dbf.DbfVersion
import dbf.FieldType
import dbf.FieldValue
import dbf.NumericValue
import dbf.OpenMode
import dbf.TextValue
import app.photo.Photo
import java.io.File

class DbfWriter(private val dbfPath: String) {

    fun writeLayer(lyr: FeatureLayer) {
        val headers = ArrayList<DbfField>()

        headers.add(DbfField("_ID", FieldType.NUMBER, 10))
        headers.add(DbfField("_NAME", FieldType.CHARACTER, 254))
        headers.add(DbfField("_REMARKS", FieldType.CHARACTER, 254))
        headers.add(DbfField("_REC_TIME", FieldType.CHARACTER, 254))

        // The columns follow the layer's geometry type, while the values below follow each
        // feature's own type; other types get no geometry columns.
        when (lyr.geomType) {
            GeometryType.POINT -> {
                headers.add(DbfField("_LATITUDE", FieldType.FLOAT, 20, 10))
                headers.add(DbfField("_LONGITUDE", FieldType.FLOAT, 20, 10))
                headers.add(DbfField("_ELEVATION", FieldType.FLOAT, 20, 4))
                headers.add(DbfField("_ORTHO_HT", FieldType.FLOAT, 20, 4))
            }
            GeometryType.LINE -> {
                headers.add(DbfField("_LENGTH", FieldType.FLOAT, 20, 4))
            }
            GeometryType.POLYGON -> {
                headers.add(DbfField("_LENGTH", FieldType.FLOAT, 20, 4))
                headers.add(DbfField("_AREA", FieldType.FLOAT, 20, 4))
            }
            else -> {}
        }

        val attr = lyr.attributeFields
        // Maps each attribute field name to a column name of at most 10 characters, the dBase
        // limit; both the headers below and the value lookups go through this map.
        val dbfFieldNames = buildDbfFieldNames(attr)

        for (field in lyr.attributeFields) {
            // NUMERIC fields become float columns 20 wide with 6 decimals; every other type, media
            // included, becomes a 254-character text column.
            if (field.dataType == AttributeType.NUMERIC) {
                headers.add(DbfField(dbfFieldNames[field.fieldName], FieldType.FLOAT, 20, 6))
            } else {
                headers.add(DbfField(dbfFieldNames[field.fieldName], FieldType.CHARACTER, 254))
            }
        }

        // Any exception here is printed and then rethrown, so callers are told when the table
        // was left unwritten or only partly written.
        try {
            val file = File(dbfPath)
            // Removes any existing table so CREATE starts from nothing; the result of delete is
            // not checked.
            file.delete()

            val dbf = DbfFile(file, DbfVersion.DBASE_4, headers)

            dbf.open(OpenMode.CREATE)

            for (feature in lyr.features) {
                val fields = HashMap<String, FieldValue>()

                fields["_ID"] = NumericValue(feature.rowId)
                fields["_NAME"] = TextValue(feature.name)
                fields["_REMARKS"] = TextValue(feature.remarks.trim())
                fields["_REC_TIME"] = TextValue(feature.lastModifiedDate)

                when (feature.geometryType) {
                    GeometryType.POINT -> {
                        // Only the first vertex is used. A point feature with no vertices gets no
                        // row, as PointWriter writes no shape for it.
                        val point = feature.loadPoints().firstOrNull() ?: continue
                        fields["_LATITUDE"] = NumericValue(point.lat)
                        fields["_LONGITUDE"] = NumericValue(point.lon)
                        fields["_ELEVATION"] = NumericValue(point.elevation)
                        fields["_ORTHO_HT"] = NumericValue(point.orthoHeight)
                    }
                    GeometryType.LINE -> {
                        fields["_LENGTH"] = NumericValue(feature.length)
                    }
                    GeometryType.POLYGON -> {
                        fields["_LENGTH"] = NumericValue(feature.length)
                        fields["_AREA"] = NumericValue(feature.area)
                    }
                    else -> {}
                }

                // Values are keyed by the attribute field's uuid, but the column is found by the
                // value's own field name.
                val values = feature.attributeValues

                for (pk in values.keys) {
                    // only values that belong to one of the layer's attribute fields are written
                    val attrValues = attr.filter { x -> x.uuid == pk }

                    if (attrValues.isNotEmpty()) {
                        val value = values[pk]
                        if (value == null) {
                            continue
                        }

                        if (value.getFieldName() == "") {
                            continue
                        }

                        val valType = value.dataType

                        // If this name is not among the layer's field names, the !! throws, and
                        // the catch below prints and rethrows it.
                        val fieldName = dbfFieldNames[value.getFieldName()]!!

                        when (valType) {
                            AttributeType.TEXT, AttributeType.OPTIONS -> {
                                fields[fieldName] = TextValue(value.value.trim())
                            }
                            AttributeType.NUMERIC -> {
                                // Text that does not parse as a double leaves the column unset:
                                // "12.5" is written, "n/a" is not.
                                val v = value.value.toDoubleOrNull()
                                if (v != null) {
                                    fields[fieldName] = NumericValue(v)
                                }
                            }
                            AttributeType.PHOTO, AttributeType.AUDIO, AttributeType.VIDEO -> {
                                val fileName = value.value

                                if (fileName.isNotBlank()) {
                                    // Media file names are stored as a backslash path under
                                    // Photos, so "a.jpg" becomes \Photos\a.jpg; blank names leave
                                    // the column unset.
                                    fields[fieldName] = TextValue("\\Photos\\$fileName")
                                }
                            }
                            else -> {}
                        }
                    }
                }

                dbf.write(DbfRecord(fields))
            }

            dbf.close()
        } catch (ex: Exception) {
            ex.printStackTrace()
            throw ex
        }
    }

    /**
     * Writes one row per photo from Photo.getAll, building the path the same way as media
     * attributes and formatting the time with UnitFormatter.
     */
    fun writePhotoTable() {
        val headers = ArrayList<DbfField>()

        headers.add(DbfField("PATH", FieldType.CHARACTER, 254))
        headers.add(DbfField("REMARKS", FieldType.CHARACTER, 254))
        headers.add(DbfField("REC_TIME", FieldType.CHARACTER, 254))
        headers.add(DbfField("LATITUDE", FieldType.FLOAT, 20, 6))
        headers.add(DbfField("LONGITUDE", FieldType.FLOAT, 20, 6))
        headers.add(DbfField("ELEVATION", FieldType.FLOAT, 20, 6))

        val file = File(dbfPath)
        // This method and writeTrackTable have no catch, so failures reach the caller.
        file.delete()

        val dbf = DbfFile(file, DbfVersion.DBASE_4, headers)
        dbf.open(OpenMode.CREATE)

        for (photo in Photo.getAll()) {
            val fields = HashMap<String, FieldValue>()

            fields["PATH"] = TextValue("\\Photos\\" + photo.fileName)
            fields["REMARKS"] = TextValue(photo.remarks.trim())
            fields["REC_TIME"] = TextValue(UnitFormatter.formatDateTime(photo.time))
            fields["LATITUDE"] = NumericValue(photo.latitude)
            fields["LONGITUDE"] = NumericValue(photo.longitude)
            fields["ELEVATION"] = NumericValue(photo.elevation)

            dbf.write(DbfRecord(fields))
        }

        dbf.close()
    }

    /**
     * Writes one row per track from Track.loadAll, with its computed length and latest time.
     */
    fun writeTrackTable() {
        val headers = ArrayList<DbfField>()

        headers.add(DbfField("NAME", FieldType.CHARACTER, 254))
        headers.add(DbfField("LENGTH", FieldType.FLOAT, 20, 6))
        headers.add(DbfField("REMARKS", FieldType.CHARACTER, 254))
        headers.add(DbfField("REC_TIME", FieldType.CHARACTER, 254))

        val file = File(dbfPath)
        file.delete()

        val dbf = DbfFile(file, DbfVersion.DBASE_4, headers)
        dbf.open(OpenMode.CREATE)

        for (track in Track.loadAll()) {
            val fields = HashMap<String, FieldValue>()

            fields["NAME"] = TextValue(track.name.trim())
            fields["LENGTH"] = NumericValue(track.length())
            fields["REMARKS"] = TextValue(track.description.trim())
            fields["REC_TIME"] = TextValue(track.getLatestTime())

            dbf.write(DbfRecord(fields))
        }

        dbf.close()
    }

    companion object {
        /**
         * Keeps sanitized names of up to 10 characters. A longer name is cut to 8 characters,
         * followed by "_" and one more than the number of already-mapped names longer than 8
         * characters that share those 8. For example, "temperature_max" and then "temperature_min"
         * give "temperat_1" and "temperat_2", if sanitizing leaves them unchanged. Results are
         * keyed by the original name, so a repeated name replaces its earlier entry.
         */
        fun buildDbfFieldNames(attr: ArrayList<AttributeField>): HashMap<String, String> {
            val map = HashMap<String, String>()

            for (attrField in attr) {
                val attrName = sanitizeAttributeName(attrField.fieldName)

                if (attrName.length > 10) {
                    val trName = attrName.substring(0, 8)

                    var idx = 1

                    // The loop only counts matches, so HashMap order does not matter; a kept 9- or
                    // 10-character name such as "temperatur" is counted too.
                    for (pk in map.keys) {
                        val pkName = map[pk]
                        if (pkName!!.length > 8) {
                            val pkTr = pkName.substring(0, 8)
                            if (pkTr == trName) {
                                idx++
                            }
                        }
                    }

                    val fieldName = "${trName}_${idx}"

                    map[attrField.fieldName] = fieldName
                } else {
                    map[attrField.fieldName] = attrName
                }
            }

            return map
        }
    }
}
