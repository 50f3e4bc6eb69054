/*
 * Turns raw values into display strings: metres, square metres, metres per second, bytes, degrees
 * and epoch milliseconds. The unit is read from AppPreferences on every call, so a changed setting
 * applies to the next string. Shared DecimalFormat patterns fix the digit counts and use the
 * default locale's separators. Preference values that match no branch fall back to metric output.
 * formatLatLon builds on formatCoordinate and optionally appends UTM text from UtmProjection.
 */
package app.util

import geo.LatLng
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.abs
import projection.UtmProjection

object UnitFormatter {
    private val wholeFormat = DecimalFormat("0")
    /**
     * A leading 0 in a pattern always prints that digit. "00" pads to two digits, so UTM zone 5
     * prints as 05.
     */
    private val twoDigitFormat = DecimalFormat("00")
    private val threeDigitFormat = DecimalFormat("000")

    val oneDecimalFormat = DecimalFormat("0.0")
    private val twoDecimalFormat = DecimalFormat("0.00")
    val threeDecimalFormat = DecimalFormat("0.000")

    private val coordMinutesFormat = DecimalFormat("00.0000")
    private val sixDecimalFormat = DecimalFormat("0.000000")
    val eightDecimalFormat = DecimalFormat("0.00000000")

    //format a coordinate based on user settings
    fun formatCoordinate(value: Double): String {
        val coordUnit = AppPreferences.latLngUnit

        // Worked example: 85.3125 gives minutes 18.75, then seconds 0.75 × 60 = 45, producing "85°
        // 18' 45.000\" ". Parts come from toInt and % on the signed value, so callers pass an
        // absolute value, as formatLatLon does.
        if (coordUnit == "Degrees, Minutes, Seconds") {
            val temp = value.toInt()
            val decimalMinutes = (value % 1.0) * 60

            return "${twoDigitFormat.format(temp)}° ${twoDigitFormat.format(decimalMinutes.toInt())}' " +
                "${threeDecimalFormat.format((decimalMinutes % 1.0) * 60)}\" "
        } else if(coordUnit == "Degrees, Decimal Minutes") {
            val temp = value.toInt()

            return "${twoDigitFormat.format(temp)}° ${sixDecimalFormat.format((value % 1.0) * 60)}' "

        } else if(coordUnit == "Decimal Degrees") {
            return "${eightDecimalFormat.format(value)}° "
        } else {
            return "${sixDecimalFormat.format(value)}°"
        }
    }

    //format a distance
    fun formatDistance(len: Double): String {
        // Worked examples: 1500 gives "1.500km", 5 gives "5.000m" and 0.5 gives "500mm". Exactly
        // 1000 stays in metres ("1000.000m"), and exactly 1 falls to "1000mm".
        if (AppPreferences.lengthUnit == "Meters, Kilometers") {
            if (len > 1000) {
                return "${threeDecimalFormat.format(len / 1000)}km"
            } else if (len > 1) {
                return "${threeDecimalFormat.format(len)}m"
            } else {
                return "${(len * 1000).toInt()}mm"
            }
        } else if (AppPreferences.lengthUnit == "Feet, Miles") {
            // Metres are converted to feet. For example, 0.2 m is about 0.656 ft, which prints as
            // "7.874in".
            val f = len / 0.3048

            if (f > 5280) {
                return "${threeDecimalFormat.format(f / 5280)}mi"
            } else if (f > 1) {
                return "${threeDecimalFormat.format(f)}ft"
            } else {
                return "${threeDecimalFormat.format(f * 12)}in"
            }
        } else {
            return "${threeDecimalFormat.format(len)}m"
        }
    }

    fun formatArea(area: Double): String {
        // The input is square metres. For example, 10000 gives "1.000ha" under Hectare and
        // "0.010km²" under Square Kilometers. An unknown unit prints m².
        when (AppPreferences.areaUnit) {
            "Square Meters" -> {
                return "${threeDecimalFormat.format(area)}m²"
            }
            "Square Kilometers" -> {
                return "${threeDecimalFormat.format(area / 1000000)}km²"
            }
            "Square Miles" -> {
                return "${threeDecimalFormat.format(area / 2589988.110336)}mi²"
            }
            "Hectare" -> {
                return "${threeDecimalFormat.format(area / 10000)}ha"
            }
            "Acre" -> {
                return "${threeDecimalFormat.format(area / 4046.8564224)}ac"
            }
            else -> {
                return "${threeDecimalFormat.format(area)}m²"
            }
        }
    }

    //format a date
    fun formatDate(time: Long): String {
        // A new formatter is made on each call, in the device's default time zone.
        val df = SimpleDateFormat("MM/dd/yyyy")
        return df.format(Date(time)) ?: ""
    }

    //format a length to 3 dp
    fun formatLengthWhole(len: Double): String {
        // Follows elevationUnit, not lengthUnit, with three decimals. For example, 100 m in Feet
        // gives "328.084ft".
        val elevUnit = AppPreferences.elevationUnit

        if (elevUnit == "Meters") {
            return "${threeDecimalFormat.format(len)}m"
        } else if (elevUnit == "Feet") {
            val ft = len / 0.3048

            return "${threeDecimalFormat.format(ft)}ft"
        } else {
            return "${threeDecimalFormat.format(len)}m"
        }
    }

    /**
     * Same unit choice with one decimal. For example, 100 m in Feet gives "328.1ft".
     */
    fun formatLengthDecimal(len: Double): String {
        val elevUnit = AppPreferences.elevationUnit

        if (elevUnit == "Meters") {
            return "${oneDecimalFormat.format(len)}m"
        } else if (elevUnit == "Feet") {
            val ft = len / 0.3048

            return "${oneDecimalFormat.format(ft)}ft"
        } else {
            return "${oneDecimalFormat.format(len)}m"
        }
    }

    /**
     * KB uses integer division, so 1536 gives "1 KB". 5242880 gives "5.00 MB". Values of 1024 GB
     * or more fall back to a plain byte count.
     */
    fun formatFileSize(size: Long): String {
        if (size < 1024) {
            return "$size Bytes"
        } else if (size < 1024 * 1024) {
            return "${size / 1024} KB"
        } else if(size < (1024 * 1024 * 1024)) {
            return "${twoDecimalFormat.format(size.toDouble() / 1024.0 / 1024.0)} MB"
        } else if(size < (1024 * 1024 * 1024 * 1024L)) {
            return "${twoDecimalFormat.format(size.toDouble() / 1024.0 / 1024.0 / 1024.0)} GB"
        } else {
            return "$size Bytes"
        }
    }

    /**
     * The magnitude picks the unit, so negative values switch too: -1500 gives "-1.500km". There
     * is no mm or inch step, so 0.5 gives "0.500m".
     */
    fun formatDistanceShort(len: Double): String {
        if (AppPreferences.lengthUnit == "Meters, Kilometers") {
            if(abs(len) >= 1000) {
                return "${threeDecimalFormat.format(len / 1000)}km"
            } else {
                return "${threeDecimalFormat.format(len)}m"
            }
        } else if (AppPreferences.lengthUnit == "Feet, Miles") {
            val f = len / 0.3048

            if (abs(f) >= 5280) {
                return "${threeDecimalFormat.format(f / 5280)}mi"
            } else {
                return "${threeDecimalFormat.format(f)}ft"
            }
        } else {
            return "${threeDecimalFormat.format(len)}m"
        }
    }

    fun formatSpeed(speed_ms: Double): String {
        val speedUnit = AppPreferences.speedUnit

        // For example, 10 m/s gives "10.00 m/s", "36.00 km/hr" or "22.37 mph".
        when(speedUnit) {
            "m/s" -> return "${twoDecimalFormat.format(speed_ms)} m/s"
            "km/hr" -> return "${twoDecimalFormat.format(speed_ms * 3.6)} km/hr"
            "mph" -> return "${twoDecimalFormat.format(speed_ms * 2.236936)} mph"
            else -> return "${twoDecimalFormat.format(speed_ms)} m/s"
        }
    }

    fun formatDateTime(time: Long): String {
        // Includes milliseconds and the default time zone's name.
        val df = SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS z")
        return df.format(Date(time)) ?: ""
    }

    /**
     * Index 0 holds the northing and index 1 the easting. Each is prefixed with the zero-padded
     * zone and the hemisphere taken from the latitude's sign, for example "45N 3000000.000m N".
     */
    fun formatLatLonUtm(lat: Double, lon: Double): Array<String> {
        val utmResult = arrayOf("", "")

        val zone = UtmProjection.zoneFor(lon)
        val point = UtmProjection.projectionFor(zone).project(LatLng(lat, lon))

        val hemisphere = if (lat < 0) "S" else "N"

        utmResult[0] += "${twoDigitFormat.format(zone)}$hemisphere ${threeDecimalFormat.format(abs(point.y))}m $hemisphere"
        utmResult[1] += "${twoDigitFormat.format(zone)}$hemisphere ${threeDecimalFormat.format(point.x)}m E"

        return utmResult
    }

    /**
     * Builds an EXIF-style degrees/minutes/seconds rational from the absolute value, with seconds
     * scaled by 1000. For example, 85.3125 or -85.3125 gives "85/1,18/1,45000/1000".
     */
    fun formatExifRational(value: Double): String {
        var rdval = 0.0
        rdval = if (value > 0) {
            value
        } else {
            -value
        }
        val rvalstr1 = "${rdval.toInt()}/1,"
        val tempval = (rdval % 1) * 60
        val rvalstr2 = "${tempval.toInt()}/1,"
        val finalval = ((tempval % 1) * 60000).toInt()
        val rvalstr3 = "${finalval}/1000"
        return rvalstr1 + rvalstr2 + rvalstr3
    }

    //return the array containing coordinate strings
    fun formatLatLon(lat: Double, lon: Double, utmOnly: Boolean): Array<String> {
        val coordsResult = arrayOf("", "")
        val zone = UtmProjection.zoneFor(lon)
        val point = UtmProjection.projectionFor(zone).project(LatLng(lat, lon))

        val hemisphere = if (lat < 0) "S" else "N"
        val rHemisphere = if (lon < 0) "W" else "E"

        // Hemisphere letters come from the signs, so formatCoordinate always receives non-negative
        // degrees.
        coordsResult[0] = "${formatCoordinate(abs(lat))}$hemisphere"
        coordsResult[1] = "${formatCoordinate(abs(lon))}$rHemisphere"

        // UTM text is appended in parentheses only when the preference is on and utmOnly is false.
        if (AppPreferences.isShowUtm && !utmOnly) {
            coordsResult[0] += " (${twoDigitFormat.format(zone)}$hemisphere ${threeDecimalFormat.format(abs(point.y))}m $hemisphere)"
            coordsResult[1] += " (${twoDigitFormat.format(zone)}$hemisphere ${threeDecimalFormat.format(point.x)}m E)"
        }

        return coordsResult
    }
}
