/*
 * A mutable latitude and longitude in degrees, with read-only aliases.
 */
package geo

data class LatLng(var lat: Double, var lng: Double) {
    val lon: Double
        get() = lng

    val latitude: Double
        get() = lat

    val longitude: Double
        get() = lng
}
