/*
 * Every input passes through synchronized entry points. feed cuts the external byte stream into
 * sentences. parseSentence checks each sentence and dispatches it by type to a parser that updates
 * the shared fields, and onLocation takes the platform's fixes. A parser that reports a change
 * triggers notifyRefresh. A new position from GGA or onLocation also triggers notifyPoint, and one
 * listener's exception does not stop the others. setSource and reset wipe all state through
 * clearState, and buildGga turns the current state back into a checksummed GGA line.
 */
package app.gnss

import android.location.Location
import android.location.LocationManager
import android.os.Build
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

typealias NmeaSource = NmeaParser

/**
 * Current GNSS state, built from the NMEA sentences (GGA, RMC, GSA, GSV, GST) of the active
 * [source] or from the device's own fixes, and passed on to [LocationListener]s.
 *
 * External receivers give one position per GGA. For the internal source the position comes from
 * [onLocation]; its NMEA only adds satellites, DOPs and the geoid separation.
 */
object NmeaParser {
    /**
     * A longer partial line is discarded, so binary data without line ends never grows the buffer
     * past 200 characters.
     */
    private const val MAX_SENTENCE_LENGTH = 200
    /**
     * One knot in metres per second, applied to the RMC speed.
     */
    private const val KNOTS_TO_MS = 0.514444
    /**
     * One day in milliseconds, used to move times across midnight.
     */
    private const val DAY_MS = 86_400_000L

    private val listeners = CopyOnWriteArrayList<LocationListener>()
    /**
     * Holds the sentence being assembled across feed calls; when it is empty, bytes are skipped
     * until the next '$'.
     */
    private val lineBuffer = StringBuilder()

    private var currentSource = LocationSource2.Internal

    /**
     * Sentences and fixes from any other source are ignored.
     */
    val source: LocationSource2
        get() = currentSource

    /**
     * Latitude and longitude are in decimal degrees, negative for south and west.
     */
    var latitude = 0.0
        private set
    var longitude = 0.0
        private set

    /**
     * Height above mean sea level.
     */
    var altitude = 0.0
        private set
    /**
     * For external receivers this is the GGA altitude plus the geoid separation; for the internal
     * source it is the platform altitude as given.
     */
    private var ellipsoidHeight = 0.0
    /**
     * Read from the GGA of either source; a missing field sets it to 0.
     */
    private var geoidSeparation = 0.0

    /**
     * Instrument (antenna) height above the surveyed point.
     */
    var seaLevelOffset = 0.0

    /**
     * Ellipsoidal height of the point below the antenna.
     */
    val adjustedAltitude: Double
        get() = ellipsoidHeight - seaLevelOffset

    var fixType = FixType.Invalid

    /**
     * UTC time of the last fix, in epoch milliseconds.
     */
    var fixTime = 0L
        private set

    /**
     * Speed over ground in m/s.
     */
    var speed = 0.0
        private set
    private var course = 0.0
    var velocityNorth = 0.0
        private set
    var velocityEast = 0.0
        private set

    /**
     * Both GGA and GSA set HDOP, so it holds whichever of them came last.
     */
    var hdop = 0.0
        private set
    var vdop = 0.0
        private set
    var pdop = 0.0
        private set

    var satelliteCount = 0
        private set
    /**
     * Taken from the GGA satellites-used field.
     */
    var activeSatelliteCount = 0
        private set
    /**
     * Keyed by system name plus PRN, e.g. "GPS5"; entries are replaced group by group when a GSV
     * set completes.
     */
    val satellites = ConcurrentHashMap<String, SatelliteInfo>()
    /**
     * True when the last GSA fix type was 2 or 3; a missing value counts as 1, which means no fix.
     */
    var hasGsaFix = false
        private set

    /**
     * Horizontal position error (1 sigma, metres).
     */
    var horizontalSpeed = 0.0
        private set
    var altitudeError = 0.0
        private set

    /**
     * Only onLocation sets this, from the provider name; external sources leave it false.
     */
    var isFromNetwork = false
        private set

    /**
     * Receiver recording state: "" until reported, "OFF", "ERROR" or the file being written.
     */
    var recStatus = ""
        private set

    /**
     * The last RMC date, 0 until one arrives; utcMillis uses it to place GGA times on a day.
     */
    private var dateDay = 0
    private var dateMonth = 0
    private var dateYear = 0

    /**
     * The latest satellites-in-view count per talker; satelliteCount is their sum.
     */
    private val inViewByTalker = HashMap<String, Int>()
    /**
     * The PRNs that the last GSA of each system listed as used; GSV entries read this to mark
     * satellites active.
     */
    private val activeBySystem = HashMap<GnssSystem, Set<Int>>()
    /**
     * GSV groups being collected; message 1 starts a group and the last message commits it.
     */
    private val pendingGroups = HashMap<String, ArrayList<SatelliteInfo>>()
    /**
     * Records which GSV group last reported each satellite key, so a committed group can drop the
     * satellites it no longer lists.
     */
    private val groupOfSatellite = HashMap<String, String>()

    fun addListener(listener: LocationListener) {
        // A listener is added at most once.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: LocationListener) {
        listeners.remove(listener)
    }

    @Synchronized
    fun setSource(newSource: LocationSource2) {
        // Choosing the current source again keeps its state and sends no refresh.
        if (newSource == currentSource) return
        currentSource = newSource
        clearState()
        notifyRefresh()
    }

    @Synchronized
    fun reset() {
        clearState()
        notifyRefresh()
    }

    /**
     * Raw bytes from the external receiver. Chunks may split sentences anywhere; binary data
     * between sentences is skipped.
     */
    @Synchronized
    fun feed(data: ByteArray) {
        for (b in data) {
            val c = b.toInt() and 0xFF
            // A '$' always starts a new sentence and drops any unfinished one.
            if (c == '$'.code) {
                lineBuffer.setLength(0)
                lineBuffer.append('$')
            } else if (lineBuffer.isEmpty()) {
                continue
            } else if (c == '\r'.code || c == '\n'.code) {
                val line = lineBuffer.toString()
                lineBuffer.setLength(0)
                parseSentence(LocationSource2.External, line)
            } else if (c < 0x20 || c > 0x7E || lineBuffer.length >= MAX_SENTENCE_LENGTH) {
                lineBuffer.setLength(0)
            } else {
                lineBuffer.append(c.toChar())
            }
        }
    }

    /**
     * Parses one sentence. Sentences with a missing or wrong checksum are dropped.
     */
    @Synchronized
    fun parseSentence(from: LocationSource2, sentence: String) {
        // Checked here as well, so NMEA from the device passed in while an external receiver is
        // active is ignored.
        if (from != currentSource) return
        val line = sentence.trim()
        if (!isChecksumValid(line)) return
        // Takes the fields between '$' and the last '*'; empty fields stay as empty strings, so
        // field positions are kept.
        val fields = line.substring(1, line.lastIndexOf('*')).split(",")
        val address = fields[0]
        if (address == "PSSAGE") {
            parseRecordingStatus(fields)
            return
        }
        // A standard address is two talker letters plus a three-letter type, e.g. GNGSA gives
        // talker GN and type GSA; any other length is dropped.
        if (address.length != 5) return
        val talker = address.substring(0, 2)
        val changed = when (address.substring(2)) {
            "GGA" -> parseGga(fields)
            "RMC" -> parseRmc(fields)
            "GSA" -> parseGsa(talker, fields)
            "GSV" -> parseGsv(talker, fields)
            "GST" -> parseGst(fields)
            else -> false
        }
        // Only parsers that return true trigger a UI refresh.
        if (changed) notifyRefresh()
    }

    /**
     * A fix of the device's own location provider. Returns false when the internal source is not
     * the active one.
     */
    @Synchronized
    fun onLocation(loc: Location): Boolean {
        if (currentSource != LocationSource2.Internal) return false
        latitude = loc.latitude
        longitude = loc.longitude
        isFromNetwork = loc.provider == LocationManager.NETWORK_PROVIDER
        ellipsoidHeight = if (loc.hasAltitude()) loc.altitude else 0.0
        // The platform altitude is treated as ellipsoidal and the separation from the internal GGA
        // is subtracted, e.g. 150.0 with separation -40.0 gives 190.0; before any GGA arrives the
        // two values are equal.
        altitude = ellipsoidHeight - geoidSeparation
        fixTime = loc.time
        // Platform fixes are always reported as Single.
        fixType = FixType.Single
        speed = if (loc.hasSpeed()) loc.speed.toDouble() else 0.0
        course = if (loc.hasBearing()) loc.bearing.toDouble() else 0.0
        updateVelocity()
        // The platform's horizontal accuracy fills the same field that GST fills for external
        // receivers.
        horizontalSpeed = if (loc.hasAccuracy()) loc.accuracy.toDouble() else 0.0
        // Vertical accuracy is only read from API 26 on; older devices report 0.
        altitudeError = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && loc.hasVerticalAccuracy())
            loc.verticalAccuracyMeters.toDouble() else 0.0
        notifyPoint()
        notifyRefresh()
        return true
    }

    /**
     * A GGA sentence for the current fix, with checksum and CRLF, as NTRIP casters expect it.
     */
    @Synchronized
    fun buildGga(): String {
        // Falls back to the current time before any fix; milliseconds become hundredths, e.g.
        // 12:34:56.789 gives "123456.78".
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        cal.timeInMillis = if (fixTime > 0) fixTime else System.currentTimeMillis()
        val time = String.format(
            Locale.US, "%02d%02d%02d.%02d",
            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
            cal.get(Calendar.MILLISECOND) / 10
        )
        // Coordinates are written as degrees plus decimal minutes, e.g. latitude -27.5 gives "27"
        // and "30.0000000" with S, and longitude 85.25 gives "085" and "15.0000000" with E.
        val lat = abs(latitude)
        val lon = abs(longitude)
        val body = String.format(
            Locale.US, "GPGGA,%s,%02d%010.7f,%s,%03d%010.7f,%s,%d,%02d,%.1f,%.3f,M,%.3f,M,,",
            time,
            lat.toInt(), (lat - lat.toInt()) * 60, if (latitude < 0) "S" else "N",
            lon.toInt(), (lon - lon.toInt()) * 60, if (longitude < 0) "W" else "E",
            fixType.nmeaId, activeSatelliteCount, hdop, altitude, geoidSeparation
        )
        // The checksum is the XOR of every character between '$' and '*', written as two uppercase
        // hex digits.
        return String.format(Locale.US, "\$%s*%02X\r\n", body, checksum(body))
    }

    /**
     * Built anew on each call, from the current fix.
     */
    fun getGgaSentence(): String = buildGga()

    /**
     * Also drops a half-read sentence and any partly collected GSV groups, so nothing from the
     * previous source is carried over.
     */
    private fun clearState() {
        lineBuffer.setLength(0)
        latitude = 0.0
        longitude = 0.0
        altitude = 0.0
        ellipsoidHeight = 0.0
        geoidSeparation = 0.0
        fixType = FixType.Invalid
        fixTime = 0L
        speed = 0.0
        course = 0.0
        velocityNorth = 0.0
        velocityEast = 0.0
        hdop = 0.0
        vdop = 0.0
        pdop = 0.0
        satelliteCount = 0
        activeSatelliteCount = 0
        satellites.clear()
        hasGsaFix = false
        horizontalSpeed = 0.0
        altitudeError = 0.0
        isFromNetwork = false
        recStatus = ""
        dateDay = 0
        dateMonth = 0
        dateYear = 0
        inViewByTalker.clear()
        activeBySystem.clear()
        pendingGroups.clear()
        groupOfSatellite.clear()
    }

    /**
     * XOR of the character codes, e.g. "AB" gives 0x41 xor 0x42 = 0x03.
     */
    private fun checksum(body: String): Int {
        var sum = 0
        for (ch in body) {
            sum = sum xor ch.code
        }
        return sum
    }

    private fun isChecksumValid(line: String): Boolean {
        val star = line.lastIndexOf('*')
        // Requires a leading '$' and two characters after the last '*'; any characters after those
        // two are ignored, and non-hex digits make the check fail.
        if (!line.startsWith("$") || star < 1 || line.length < star + 3) return false
        val given = line.substring(star + 1, star + 3).toIntOrNull(16) ?: return false
        return checksum(line.substring(1, star)) == given
    }

    private fun parseGga(f: List<String>): Boolean {
        // GGA fields: f[1] time, f[2] to f[5] latitude and longitude with their hemispheres, f[6]
        // fix quality, f[7] satellites used, f[8] HDOP, f[9] altitude, f[11] geoid separation.
        if (f.size < 12) return false
        // A missing separation resets it to 0, whereas a missing satellite count or HDOP keeps the
        // earlier value.
        geoidSeparation = f[11].toDoubleOrNull() ?: 0.0
        f[7].toIntOrNull()?.let { activeSatelliteCount = it }
        f[8].toDoubleOrNull()?.let { hdop = it }
        // The device's own fixes come through onLocation.
        if (currentSource == LocationSource2.Internal) return true

        fixType = FixType.findByNmeaId(f[6].toIntOrNull() ?: 0)
        parseCoordinate(f[2], f[3], 2)?.let { latitude = it }
        parseCoordinate(f[4], f[5], 3)?.let { longitude = it }
        f[9].toDoubleOrNull()?.let {
            altitude = it
            // Ellipsoidal height is altitude plus separation, e.g. 1300.0 + -45.0 = 1255.0.
            ellipsoidHeight = it + geoidSeparation
        }
        // The time is dated with the last RMC date; see utcMillis.
        utcMillis(f[1])?.let { fixTime = it }
        notifyPoint()
        return true
    }

    private fun parseRmc(f: List<String>): Boolean {
        if (f.size < 10) return false
        val date = f[9]
        // The date is ddmmyy; two-digit years below 80 are taken as 20xx and the rest as 19xx.
        if (date.length == 6) {
            dateDay = date.substring(0, 2).toIntOrNull() ?: 0
            dateMonth = date.substring(2, 4).toIntOrNull() ?: 0
            val year = date.substring(4, 6).toIntOrNull() ?: 0
            dateYear = if (year < 80) 2000 + year else 1900 + year
        }
        // For the internal source, speed and course come from onLocation; the RMC here only
        // supplied the date, and returning false skips the refresh.
        if (currentSource == LocationSource2.Internal) return false
        // An empty speed field counts as 0, e.g. 10 knots gives 5.14444 m/s.
        speed = (f[7].toDoubleOrNull() ?: 0.0) * KNOTS_TO_MS
        course = f[8].toDoubleOrNull() ?: 0.0
        updateVelocity()
        return true
    }

    private fun parseGsa(talker: String, f: List<String>): Boolean {
        // GSA fields: f[2] fix type, f[3] to f[14] the PRNs used, and f[15] to f[17] PDOP, HDOP
        // and VDOP.
        if (f.size < 18) return false
        hasGsaFix = (f[2].toIntOrNull() ?: 1) >= 2
        f[15].toDoubleOrNull()?.let { pdop = it }
        f[16].toDoubleOrNull()?.let { hdop = it }
        f[17].toDoubleOrNull()?.let { vdop = it }

        // NMEA 4.10 names the constellation of a GN sentence in field 18.
        val declared = if (f.size > 18) systemForId(f[18].toIntOrNull()) else null
        val talkerSystem = declared ?: systemForTalker(talker)
        val used = HashMap<GnssSystem, HashSet<Int>>()
        // Each system this sentence speaks for starts with an empty set, so a GSA that lists no
        // PRNs clears that system's used list; a GPS sentence covers SBAS as well.
        if (talkerSystem != null) used[talkerSystem] = HashSet()
        if (talkerSystem == GnssSystem.GPS) used[GnssSystem.SBAS] = HashSet()
        for (i in 3..14) {
            val prn = f[i].toIntOrNull() ?: continue
            used.getOrPut(systemFor(talkerSystem, prn)) { HashSet() }.add(prn)
        }
        // Systems this sentence does not mention keep their earlier sets, so GSAs of different
        // constellations build up side by side.
        activeBySystem.putAll(used)
        for (sat in satellites.values) {
            // Satellites already known are re-flagged at once, without waiting for the next GSV.
            sat.isActive = activeBySystem[sat.system]?.contains(sat.prn) == true
        }
        return true
    }

    private fun parseGsv(talker: String, f: List<String>): Boolean {
        if (f.size < 4) return false
        // GSV fields: f[1] total messages, f[2] this message's number, f[3] satellites in view,
        // then four fields per satellite.
        val total = f[1].toIntOrNull() ?: return false
        val number = f[2].toIntOrNull() ?: return false
        f[3].toIntOrNull()?.let { inViewByTalker[talker] = it }

        // NMEA 4.10 ends each GSV with a signal id, so one talker may send one group per signal.
        val hasSignalId = (f.size - 4) % 4 == 1
        val group = if (hasSignalId) talker + ":" + f[f.size - 1] else talker
        // Message 1 starts a fresh group; a later message with no started group is dropped.
        if (number == 1) pendingGroups[group] = ArrayList()
        val pending = pendingGroups[group] ?: return false
        val end = if (hasSignalId) f.size - 1 else f.size
        val talkerSystem = systemForTalker(talker)
        // The last message may carry fewer satellites, so slots beyond the end read as empty and
        // their entries are skipped.
        fun field(k: Int) = if (k < end) f[k] else ""
        for (i in 4 until end step 4) {
            val prn = field(i).toIntOrNull()
            val elevation = field(i + 1).toIntOrNull()
            val azimuth = field(i + 2).toIntOrNull()
            // An empty SNR means the satellite is in view but not tracked.
            val snr = field(i + 3).toIntOrNull() ?: 0
            if (prn != null && elevation != null && azimuth != null) {
                val system = systemFor(talkerSystem, prn)
                val active = activeBySystem[system]?.contains(prn) == true
                pending.add(SatelliteInfo(system, prn, elevation, azimuth, snr, active))
            }
        }
        // Until the last message arrives, the group is only collected and no refresh is raised.
        if (number < total) return false

        pendingGroups.remove(group)
        val keys = HashSet<String>()
        for (sat in pending) {
            val key = sat.system.name + sat.prn
            keys.add(key)
            satellites[key] = sat
            groupOfSatellite[key] = group
        }
        // Satellites this group reported before but not now are removed; satellites of other
        // groups stay.
        val gone = groupOfSatellite.filter { it.value == group && it.key !in keys }.keys
        for (key in gone) {
            satellites.remove(key)
            groupOfSatellite.remove(key)
        }
        // The total in view is the sum of each talker's latest count.
        satelliteCount = inViewByTalker.values.sum()
        return true
    }

    private fun parseGst(f: List<String>): Boolean {
        // GST fields f[6] and f[7] are the 1-sigma latitude and longitude errors, and f[8] is the
        // altitude error.
        if (f.size < 9) return false
        val sigmaLat = f[6].toDoubleOrNull() ?: return false
        val sigmaLon = f[7].toDoubleOrNull() ?: return false
        // The two errors are combined as a root sum of squares, e.g. 0.3 and 0.4 give 0.5.
        horizontalSpeed = sqrt(sigmaLat * sigmaLat + sigmaLon * sigmaLon)
        altitudeError = f[8].toDoubleOrNull() ?: 0.0
        return true
    }

    /**
     * $PSSAGE,REC,status,bytes: the SSAGE receiver's answer to the REC_* commands.
     */
    private fun parseRecordingStatus(f: List<String>) {
        // Only REC reports are read; listeners get the status and the byte count, which is 0 if
        // unreadable, and no UI refresh is sent.
        if (f.size < 4 || f[1] != "REC") return
        recStatus = f[2]
        val size = f[3].toLongOrNull() ?: 0L
        for (listener in listeners) {
            try {
                listener.onFileReceived(recStatus, size)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * ddmm.mmmm (latitude, 2 degree digits) or dddmm.mmmm (longitude, 3) with its hemisphere.
     */
    private fun parseCoordinate(value: String, hemisphere: String, degreeDigits: Int): Double? {
        // At least one character must follow the degree digits, e.g. "4807.038" with N gives 48 +
        // 7.038 / 60 = 48.1173.
        if (value.length <= degreeDigits) return null
        val degrees = value.substring(0, degreeDigits).toIntOrNull() ?: return null
        val minutes = value.substring(degreeDigits).toDoubleOrNull() ?: return null
        val result = degrees + minutes / 60.0
        return if (hemisphere == "S" || hemisphere == "W") -result else result
    }

    /**
     * Epoch milliseconds of an hhmmss.ss time, on the RMC date if one came, else on today's UTC
     * date.
     */
    private fun utcMillis(time: String): Long? {
        if (time.length < 6) return null
        val hours = time.substring(0, 2).toIntOrNull() ?: return null
        val minutes = time.substring(2, 4).toIntOrNull() ?: return null
        val seconds = time.substring(4).toDoubleOrNull() ?: return null
        val now = System.currentTimeMillis()
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // With an RMC date, the day starts at that date's UTC midnight; otherwise it starts at
        // today's UTC midnight.
        if (dateDay > 0) {
            cal.clear()
            cal.set(dateYear, dateMonth - 1, dateDay)
        } else {
            cal.timeInMillis = now
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
        }
        // For example, "123519.50" adds 45,319,500 ms to the day's start; with a date, a result
        // more than half a day before the last fix is moved to the next day.
        var millis = cal.timeInMillis + (hours * 3600L + minutes * 60L) * 1000L + (seconds * 1000).roundToLong()
        // Around midnight the time and the date can belong to different days.
        if (dateDay > 0 && millis < fixTime - DAY_MS / 2) millis += DAY_MS
        // Without a date, a time more than half a day ahead of now is taken as yesterday's, e.g.
        // 23:59 read just after midnight.
        if (dateDay == 0 && millis > now + DAY_MS / 2) millis -= DAY_MS
        return millis
    }

    private fun updateVelocity() {
        // Course is in degrees clockwise from north, so a course of 90 puts the whole speed into
        // velocityEast.
        val rad = Math.toRadians(course)
        velocityNorth = speed * cos(rad)
        velocityEast = speed * sin(rad)
    }

    /**
     * GN and unknown talkers give null, which leaves systemFor to choose from the PRN.
     */
    private fun systemForTalker(talker: String): GnssSystem? = when (talker) {
        "GP" -> GnssSystem.GPS
        "GL" -> GnssSystem.GLONASS
        "GA" -> GnssSystem.GALILEO
        "GB", "BD" -> GnssSystem.BEIDOU
        "GQ", "QZ" -> GnssSystem.QZSS
        "GI" -> GnssSystem.NAVIC
        else -> null
    }

    private fun systemForId(id: Int?): GnssSystem? = when (id) {
        1 -> GnssSystem.GPS
        2 -> GnssSystem.GLONASS
        3 -> GnssSystem.GALILEO
        4 -> GnssSystem.BEIDOU
        5 -> GnssSystem.QZSS
        6 -> GnssSystem.NAVIC
        else -> null
    }

    /**
     * SBAS satellites come with the GPS talker; a GN talker leaves only the NMEA PRN ranges.
     */
    private fun systemFor(talkerSystem: GnssSystem?, prn: Int): GnssSystem {
        // For example, PRN 135 under a GP or GN talker is SBAS, while PRN 70 under a GN talker
        // becomes GLONASS by its range.
        if (talkerSystem == GnssSystem.GPS || talkerSystem == null) {
            if (prn in 33..64 || prn in 120..158) return GnssSystem.SBAS
        }
        if (talkerSystem != null) return talkerSystem
        return when (prn) {
            in 65..96 -> GnssSystem.GLONASS
            in 193..200 -> GnssSystem.QZSS
            in 201..263, in 401..463 -> GnssSystem.BEIDOU
            in 301..336 -> GnssSystem.GALILEO
            else -> GnssSystem.GPS
        }
    }

    private fun notifyPoint() {
        // Both heights are reduced by the instrument height, e.g. an ellipsoidal height of 1255.0
        // with an offset of 1.5 gives 1253.5, and fixTime fills both time arguments.
        val point = GnssPoint(
            latitude,
            longitude,
            adjustedAltitude,
            altitude - seaLevelOffset,
            fixTime,
            fixTime,
            speed,
            fixType,
            course,
            seaLevelOffset,
            horizontalSpeed,
            altitudeError
        )
        // An exception from one listener is printed, and the remaining listeners still get the
        // point.
        for (listener in listeners) {
            try {
                listener.onPointChanged(point)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    private fun notifyRefresh() {
        // Same per-listener isolation as notifyPoint.
        for (listener in listeners) {
            try {
                listener.onUiRefresh()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
}
