package geo

/**
 * Rectangular un-rotatable bounds for Lat Lng space
 */
data class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {

    companion object {
        /**
         * Creates a new LatLngBoundsBuilder
         */
        fun builder(): LatLngBoundsBuilder {
            return LatLngBoundsBuilder()
        }
    }

    /**
     * Checks if bounds contains arg coord
     * @param ll the coordinate to check for bounds containing ll
     * @return true if ll is inside of bounds (including on boundary), false otherwise
     */
    fun contains(ll: LatLng): Boolean {
        val latIsInBounds = ll.lat >= southwest.lat && ll.lat <= northeast.lat
        // Longitude is compared linearly, so bounds that cross the ±180 meridian cannot be
        // represented.
        val lngIsInBounds = ll.lng >= southwest.lng && ll.lng <= northeast.lng

        return latIsInBounds && lngIsInBounds
    }

    /**
     * Computed center coordinate for bounds
     * @return center coordinate for bounds
     */
    val center: LatLng get() {
        // This is the plain average of the corners. For example, lat 10..20 and lng 30..50 give
        // (15, 40).
        return LatLng(
            (southwest.lat + northeast.lat) / 2,
            (southwest.lng + northeast.lng) / 2
        )
    }

    /**
     * Determines if bounds are valid
     */
    fun isValid(): Boolean {
        // first invariants: bottom less than top, left less than right
        if (southwest.lat > northeast.lat) return false
        // Equal corners pass, so a single point is valid bounds.
        if (southwest.lng > northeast.lng) return false

        // second invariants: we are between +- 90 & +- 180
        if (northeast.lat > 90) return false
        // The corner order was checked above, so only the outer corner needs testing against each
        // limit.
        if (southwest.lat < -90) return false

        if (northeast.lng > 180) return false
        if (southwest.lng < -180) return false

        return true
    }
}
