package geo

import kotlin.math.max
import kotlin.math.min

/**
 * Used to help build latlngbounds
 */
class LatLngBoundsBuilder {
    /**
     * Builder uses this internal datastructure to accumulate values
     */
    @get:JvmName("boundsValue")
    val bounds = LatLngBounds(LatLng(91.0, 181.0), LatLng(-91.0, -181.0))

    /**
     * Extends internal bounds incrementally
     * @param ll extents bounds to ll
     */
    fun extend(ll: LatLng) {
        // Out-of-range coordinates are dropped without notice.
        if (ll.lng > 180 || ll.lng < -180) return
        if (ll.lat > 90 || ll.lat < -90) return

        // This updates the corner LatLng objects in place. The starting corners lie outside the
        // valid range, so the first point replaces them.
        bounds.northeast.lat = max(ll.lat, bounds.northeast.lat)
        bounds.southwest.lat = min(ll.lat, bounds.southwest.lat)

        bounds.northeast.lng = max(ll.lng, bounds.northeast.lng)
        bounds.southwest.lng = min(ll.lng, bounds.southwest.lng)
    }

    /**
     * Returns the accumulated LatLngBounds
     * @return LatLngBounds with corner coordinates containing all previously extended coordinates
     */
    fun getBounds(): LatLngBounds = build()

    fun build(): LatLngBounds {
        // This returns the same instance, so later extend calls still change it. Without any
        // extend it stays inverted and isValid returns false.
        return bounds
    }
}
