package app.overlay

import geo.LatLngBounds

// Abstract class to represent the Features displayed in layers
abstract class Feature(val layerID: String, var zIndex: Int, var isVisible: Boolean) {
    /**
     * priority and label default to 0 and empty. Subclasses set neither.
     */
    var priority: Int = 0
    var label: String = ""
    val isActive get() = isVisible
    abstract fun getGeometry(): LatLngBounds?
}
