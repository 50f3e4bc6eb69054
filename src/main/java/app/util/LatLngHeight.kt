/*
 * Immutable position record: latitude, longitude, elevation, and M defaulting to 0.0.
 */
package app.util

data class LatLngHeight(
    val latitude: Double,
    val longitude: Double,
    val elevation: Double,
    val M: Double = 0.0
)
