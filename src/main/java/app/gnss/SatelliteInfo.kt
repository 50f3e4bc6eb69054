package app.gnss

/**
 * One satellite in view, from GSV. isActive follows the satellites a GSA reports as used in the
 * fix. Each constellation has its own symbol on the skyplot; GPS, SBAS and NavIC use the default
 * filled circle.
 */
class SatelliteInfo internal constructor(
    internal val system: GnssSystem,
    val prn: Int,
    val elevation: Int,
    val azimuth: Int,
    val snr: Int,
    var isActive: Boolean
) {
    /**
     * The RINEX letter for the constellation, for example "R" for GLONASS.
     */
    fun label(): String = system.prefix

    fun isRect(): Boolean = system == GnssSystem.GLONASS

    fun isTriangle(): Boolean = system == GnssSystem.GALILEO

    fun isStrokeRect(): Boolean = system == GnssSystem.BEIDOU

    fun isStrokeCircle(): Boolean = system == GnssSystem.QZSS

    /**
     * Groups satellites by constellation, then orders them by PRN.
     */
    fun sortKey(): Int = system.ordinal * 1000 + prn
}

/**
 * Constellations, with the one-letter prefix RINEX uses for them.
 */
internal enum class GnssSystem(val prefix: String) {
    /**
     * Declaration order sets sortKey's grouping, so reordering entries reorders satellites. PRNs
     * must stay below 1000: GLONASS PRN 65 gives 2065.
     */
    GPS("G"),
    SBAS("S"),
    GLONASS("R"),
    GALILEO("E"),
    BEIDOU("C"),
    QZSS("J"),
    NAVIC("I")
}
