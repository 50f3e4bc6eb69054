/*
 * Tags which origin a location or NMEA sentence came from.
 */
package app.gnss

enum class LocationSource2 {
    Internal,
    External,
    ExtApp
}
