/*
 * Maps NMEA fix-quality numbers to fix kinds. Each kind carries a rank, a localized label and a
 * display color, and a smaller qualityLevel means a better fix. Labels are looked up through
 * App.AppContext when the enum is first used.
 */
package app.gnss

import android.graphics.Color
import np.com.softwel.nwash_cu.App
import np.com.softwel.nwash_cu.R

enum class FixType(val nmeaId: Int, val qualityLevel: Int, val label: String, val color: Int) {
    /**
     * Ranks run from RtkFix 1 (best) through PPP 2, RtkFloat 3, DGPS and SBAS 4, to Invalid 6.
     * LocationAverager rejects any point whose rank is higher than its current one.
     */
    Invalid(0, 6, R.string.fix_invalid, Color.BLACK),
    Single(1, 5, R.string.fix_single, Color.RED),
    DGPS(2, 4, R.string.fix_dgps, Color.BLUE),
    PPP(3, 2, R.string.fix_ppp,  Color.CYAN),
    RtkFix(4, 1, R.string.fix_rtk_fix, Color.GREEN),
    RtkFloat(5, 3, R.string.fix_rtk_float, Color.rgb(255, 127, 39)),
    Estimated(6, 5, R.string.fix_estimated, Color.GRAY),
    ManualInput(7, 5, R.string.fix_manual_input, Color.GRAY),
    Simulation(8, 5, R.string.fix_simulation, Color.GRAY),
    SBAS(9, 4, R.string.fix_sbas, Color.MAGENTA);

    /**
     * The entries use this constructor, so each string resource is resolved once at enum
     * initialization, and App.AppContext must already be set by then.
     */
    constructor(nmeaID: Int, qLevel: Int, nameID: Int, color: Int): this(nmeaID, qLevel, App.AppContext.getString(nameID), color)

    override fun toString(): String {
        return label
    }

    fun label(): String = label

    val code: Int
        get() = nmeaId

    companion object {
        /**
         * A linear scan over all entries, and any unmatched id, for example 12, yields Invalid.
         */
        fun findByNmeaId(nmea_id: Int): FixType = values().find { f -> f.nmeaId == nmea_id } ?: Invalid

        fun fromCode(code: Int): FixType = findByNmeaId(code)

        fun fromValue(value: Int): FixType = findByNmeaId(value)
    }
}
