package app.velnonor

import geo.LatLng
import geo.LatLngBounds

/*****************************************************************
 * Instance for a map extent (in lat/lon degrees)
 ***************************************************************** */
class MapCamera {
    var center: LatLng = LatLng(0.0, 0.0)
    var zoom: Float = 1.0f
    /**
     * When bounds is set the camera is framed by bounds and padding; center and zoom keep their
     * defaults.
     */
    var bounds : LatLngBounds? = null
    var padding: Int = 30

    companion object {
        fun fromBounds(
            bounds: LatLngBounds, // latitude & longitude defining bounds of zoom constraint
            padding: Int = 30, // padding around the bounds
        ): MapCamera {
            return MapCamera().also {
                it.bounds = bounds
                // Padding applies only to bounds framing; fromCenter leaves it at 30.
                it.padding = padding
            }
        }

        fun fromCenter(
            center: LatLng,
            zoom: Float,
        ): MapCamera {
            return MapCamera().also {
                // A camera built this way has no bounds, so center and zoom decide the view.
                it.center = center
                it.zoom = zoom
            }
        }

    }

}
