/*
 * Projects WGS84 latitude and longitude to easting and northing in metres for one UTM zone. proj4j
 * builds the transform on first use. Callers get the zone from zoneFor and an instance from
 * projectionFor or its aliases.
 */
package projection

import geo.LatLng
import geo.Vec2
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.ProjCoordinate
import kotlin.math.floor

/**
 * WGS84 to UTM (northern form of the zone, so southern northings are negative).
 */
class UtmProjection private constructor(val zone: Int) {

    private val transform: CoordinateTransform by lazy {
        val factory = CRSFactory()
        val wgs84 = factory.createFromParameters("WGS84", "+proj=longlat +datum=WGS84 +no_defs")
        val utm = factory.createFromParameters("UTM$zone", "+proj=utm +zone=$zone +datum=WGS84 +units=m +no_defs")
        CoordinateTransformFactory().createTransform(wgs84, utm)
    }

    // x = easting, y = northing, in metres.
    fun project(ll: LatLng): Vec2 {
        // proj4j takes x as longitude and y as latitude, so the order is swapped here.
        val result = transform.transform(ProjCoordinate(ll.lng, ll.lat), ProjCoordinate())
        return Vec2(result.x, result.y)
    }

    fun toUtm(ll: LatLng): Vec2 = project(ll)

    fun toXY(ll: LatLng): Vec2 = project(ll)

    companion object {
        // For example, longitude 85.3 gives floor(265.3 / 6) + 1 = 45; longitude 180 would give 61
        // and is clamped to 60.
        fun zoneFor(lon: Double): Int = (floor((lon + 180.0) / 6.0).toInt() + 1).coerceIn(1, 60)

        fun zoneOf(lon: Double): Int = zoneFor(lon)

        // Each call builds a new instance, and with it a new transform.
        fun projectionFor(zone: Int): UtmProjection = UtmProjection(zone)

        fun forZone(zone: Int): UtmProjection = projectionFor(zone)

        fun fromZone(zone: Int): UtmProjection = projectionFor(zone)
    }
}
