package app.layers

import android.content.Context
import android.graphics.Bitmap
import app.attributes.GeometryType
import app.attributes.PointMarker

/**
 * Holds the symbol of a layer together with its label.
 */
class LabelledSymbol(private var ctx: Context,
                     var symbol: PointMarker,
                     private var geometryType: GeometryType,
                     var label: String)
{

    fun render(): Bitmap
    {
        // The label is not drawn; the bitmap is only the symbol rendered for the geometry type.
        return symbol.renderGeometry(geometryType)
    }
}
