package app.gnss

import geo.LatLng
import projection.DistanceCalculator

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
    /**
     * Uses latitude and longitude only, so differences in elevation add nothing to the distance.
     */
    fun distanceTo(pt: GpsLocation): Double {
        return DistanceCalculator.distanceBetween(LatLng(latitude, longitude), LatLng(pt.latitude, pt.longitude))
    }
}
