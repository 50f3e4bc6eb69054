package app.util

import geo.LatLngBounds

// True when the two boxes overlap or touch.
fun intersects(a: LatLngBounds, b: LatLngBounds): Boolean =
    a.southwest.lat <= b.northeast.lat && b.southwest.lat <= a.northeast.lat &&
        a.southwest.lng <= b.northeast.lng && b.southwest.lng <= a.northeast.lng
