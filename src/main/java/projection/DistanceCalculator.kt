/*
 * Geodesic helpers. Distances and path lengths come from Android's Location.distanceBetween on the
 * ellipsoid, while polygon area is summed on a sphere of radius 6371009 m from one polar triangle
 * per edge.
 */
package projection

import android.location.Location
import geo.LatLng
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

object DistanceCalculator {
    private const val EARTH_RADIUS = 6371009.0

    // Distance on the WGS84 ellipsoid, in metres.
    fun distance(a: LatLng, b: LatLng): Double {
        val result = FloatArray(1)
        Location.distanceBetween(a.lat, a.lng, b.lat, b.lng, result)
        return result[0].toDouble()
    }

    fun distanceBetween(a: LatLng, b: LatLng): Double = distance(a, b)

    /**
     * Sums consecutive segments, and fewer than two points give 0. The path is not closed, so a
     * ring's perimeter needs its first point repeated at the end.
     */
    fun pathLength(points: List<LatLng>): Double {
        var length = 0.0
        for (i in 1 until points.size) {
            length += distance(points[i - 1], points[i])
        }
        return length
    }

    // Area on the sphere, in square metres; the ring may be given open or closed.
    fun polygonArea(points: List<LatLng>): Double {
        if (points.size < 3) return 0.0
        var total = 0.0
        // Starting from the last point closes the ring. A ring given closed only adds an edge from
        // the repeated point to itself, and that edge contributes 0.
        var prev = points.last()
        var prevTanLat = tan((PI / 2 - Math.toRadians(prev.lat)) / 2)
        var prevLng = Math.toRadians(prev.lng)
        for (point in points) {
            val tanLat = tan((PI / 2 - Math.toRadians(point.lat)) / 2)
            val lng = Math.toRadians(point.lng)
            total += polarTriangleArea(tanLat, lng, prevTanLat, prevLng)
            prevTanLat = tanLat
            prevLng = lng
        }
        return abs(total * EARTH_RADIUS * EARTH_RADIUS)
    }

    private fun polarTriangleArea(tan1: Double, lng1: Double, tan2: Double, lng2: Double): Double {
        val deltaLng = lng1 - lng2
        val t = tan1 * tan2
        // This is the signed area, in steradians, of the triangle between the edge and the pole.
        // Parts outside the polygon cancel, and abs at the end drops the winding direction.
        return 2 * atan(t * sin(deltaLng) / (1 + t * cos(deltaLng)))
    }
}
