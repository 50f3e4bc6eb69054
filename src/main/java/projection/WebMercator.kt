/*
 * Converts between latitude/longitude in degrees and spherical Mercator metres on a sphere of
 * radius 6378137, with unproject inverting project.
 */
package projection

import geo.LatLng
import geo.Vec2
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan

object WebMercator {

    // Projection constants
    private const val EARTH_RADIUS = 6378137.0
    /**
     * Equals PI times the radius, about 20037508.34 m, the x reached at longitude 180.
     */
    private const val ORIGIN_SHIFT = 2 * PI * EARTH_RADIUS / 2

    private  fun radToDeg(rad: Double) = rad * 180.0 / PI

    private fun degToRad(deg: Double) = deg * PI / 180.0

    /**
     * Latitude 0 gives y = 0, and y grows without bound toward the poles.
     */
    private fun latToY(latitude: Double) = EARTH_RADIUS * ln(tan(PI / 4 + degToRad(latitude) / 2))

    private fun lonToX(aLong: Double) = EARTH_RADIUS * degToRad(aLong)

    private fun xToLon(aX: Double) = radToDeg(aX / EARTH_RADIUS)

    private fun yToLat(y: Double) = radToDeg(2.0 * atan(exp(y / EARTH_RADIUS)) - PI / 2.0)

    fun unproject(pt : Vec2) : LatLng =  LatLng(yToLat(pt.y), xToLon(pt.x))

    fun projectLatLon(lat: Double, lon: Double) = Vec2(lonToX(lon), latToY(lat))

    fun project(ll: LatLng): Vec2 = Vec2(lonToX(ll.lon), latToY(ll.lat))

    val originShift get() = ORIGIN_SHIFT
}
