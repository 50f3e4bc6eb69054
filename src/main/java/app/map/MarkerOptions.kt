/*
 * Mutable placement and icon settings for one marker, handed to MapMarker by FeatureOptions;
 * several properties are aliases that delegate to another field.
 */
package app.map

import app.attributes.PointMarker
import geo.LatLng

class MarkerOptions(
) {
    var position: LatLng = LatLng(0.0, 0.0)
    var point by this::position
    /**
     * Must be assigned before updateRenderedSymbol, which otherwise throws
     * UninitializedPropertyAccessException.
     */
    lateinit var symbol: PointMarker
    var renderedSymbol: PointMarker.MarkerIcon? = null
    var isEnabled: Boolean = true
    @set:JvmName("assignEnabled") var enabled by this::isEnabled
    var interactive: Boolean = true
    @set:JvmName("assignIsInteractive") var isInteractive by this::interactive
    /**
     * Defaults to false, unlike isEnabled and interactive.
     */
    var isVisible: Boolean = false
    @set:JvmName("assignVisible") var visible by this::isVisible
    var rotation: Float = 0f
    var fixedSize = false
    @set:JvmName("assignIsFixedSize") var isFixedSize by this::fixedSize
    var scale = 1f
    var iconName: String = ""
    var iconGroup: String = ""
    var title: String = ""
    /**
     * Rebuilds renderedSymbol from symbol using the icon name, the icon group and the fixedSize
     * flag.
     */
    fun updateRenderedSymbol() {
        if (fixedSize) {
            renderedSymbol = symbol.buildIcon(iconName, iconGroup, fixedSize)
        } else {
            renderedSymbol = symbol.buildIcon(iconName, iconGroup, fixedSize)
        }
    }
}
