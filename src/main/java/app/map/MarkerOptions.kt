package app.map

import app.attributes.PointMarker
import geo.LatLng

class MarkerOptions(
) {
    var position: LatLng = LatLng(0.0, 0.0)
    lateinit var symbol: PointMarker
    var renderedSymbol: PointMarker.MarkerIcon? = null
    var isEnabled: Boolean = true
    var interactive: Boolean = true
    /**
     * Starts false, unlike isEnabled and interactive.
     */
    var isVisible: Boolean = false
    var rotation: Float = 0f
    var fixedSize = false
    var iconName: String = ""
    var iconGroup: String = ""
    var title: String = ""
    /**
     * Both branches make the same call. fixedSize is passed through either way. Needs symbol set
     * first, or lateinit throws.
     */
    fun updateRenderedSymbol() {
        if (fixedSize) {
            renderedSymbol = symbol.buildIcon(iconName, iconGroup, fixedSize)
        } else {
            renderedSymbol = symbol.buildIcon(iconName, iconGroup, fixedSize)
        }
    }
}
