/*
 * Immutable fix record holding position, heights, timing, speed, fix type and accuracy. Alias
 * getters return the same stored values under other names, and a helper gives the horizontal
 * distance to another fix.
 */
package app.gnss

import geo.LatLng
import projection.DistanceCalculator

typealias GnssPoint = GpsLocation

data class GpsLocation(
        val latitude: Double,
        val longitude: Double,
        val elevation: Double,
        val orthoHt: Double,
        val time: Long,
        val startTime: Long,
        val speed: Double,
        val fix: FixType,
        val bearing: Double,
        val instrumentHt: Double,
        val hzAccuracy: Double,
        val vAccuracy: Double
){
    val altitude: Double get() = elevation
    val orthoHeight: Double get() = orthoHt
    val instrumentHeight: Double get() = instrumentHt
    val fixType: FixType get() = fix
    /**
     * fixType and fixQuality both return fix, just as accuracy and horizontalError both return
     * hzAccuracy.
     */
    val fixQuality: FixType get() = fix
    val fixTime: Long get() = time
    val accuracy: Double get() = hzAccuracy
    val horizontalError: Double get() = hzAccuracy
    val verticalError: Double get() = vAccuracy

    /**
     * Passes only latitude and longitude to DistanceCalculator, so elevation and the heights play
     * no part in the result.
     */
    fun distanceTo(pt: GpsLocation): Double {
        return DistanceCalculator.distanceBetween(LatLng(latitude, longitude), LatLng(pt.latitude, pt.longitude))
    }
}
