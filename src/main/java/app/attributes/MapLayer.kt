/*
 * Base type for map layers, each with a title, a subtitle and switchable visibility; getAllLayers
 * builds a new list with ExternalLayer layers first, then FeatureLayer dao layers.
 */
package app.attributes

import layers.ExternalLayer
import java.util.ArrayList

abstract class MapLayer {
    abstract val title: String
    abstract val subtitle: String
    abstract var isVisible: Boolean

    companion object {
        fun getAllLayers(): ArrayList<MapLayer> {
            val result = ArrayList<MapLayer>()
            result.addAll(ExternalLayer.getAllLayers())
            result.addAll(FeatureLayer.dao.getAllLayers())
            return result
        }
    }

}
