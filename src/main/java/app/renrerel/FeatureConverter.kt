/*
 * Turns stored map features into draw options for the map. Each feature becomes at most one line
 * or polygon covering all of its points, plus one marker for each point that is not snapped to an
 * existing track point. Style, visibility and enabled state come from the feature's layer, and
 * labels depend on the app preferences. Every shape gets a string tag built from the layer id and
 * feature uuid, so a later tap or lookup can be traced back to its feature.
 */
package app.renrerel

import android.util.Log
import app.attributes.GeometryType
import app.attributes.TrackPoint
import app.map.FeatureOptions
import app.map.LineOptions
import app.map.MarkerOptions
import app.map.PolygonOptions
import app.util.AppPreferences
import app.util.DensityUtils
import app.util.UnitFormatter

class FeatureConverter(private val data: FeatureDataLoader) {
    /**
     * Returns an empty FeatureOptions when the layer cannot be found or the feature has no points.
     */
    fun convertFeature(feature: MapFeature): FeatureOptions {
        val div = FeatureOptions()
        val featureLayer = data.layers.find { it.uuid == feature.layerId } ?: return FeatureOptions()
        val geometryType = feature.geometryType
        val style = featureLayer.style
        val hasLabelField = featureLayer.labelFieldId.isNotBlank()
        val labelValue = feature.getDisplayValue(data)
        val points = feature.points
        // For example, layer "L1" and feature "U9" give the tag "FEATURE||L1||U9".
        val tag = "FEATURE||" + feature.layerId + "||" + feature.uuid
        val enabled = featureLayer.isActive

        if (points.size == 0) return FeatureOptions()

        // A line feature needs at least two points to draw a segment; with a single point, only
        // its marker is produced.
        if(geometryType == GeometryType.LINE && points.size >= 2) {
            val line = LineOptions().apply {
                strokeColor = style.color
                isVisible = true
                // The style width is multiplied by the display density, so a width of 2.0 on a
                // screen with a density scale of 3.0 becomes 6.0.
                strokeWidth = style.strokeWidth * DensityUtils.displayDensityScale
                zIndex = 100000.0f
                isEnabled = enabled
                for(point in points) {
                    addPoint(point.resolveLocation(data))
                }
            }
            // Each shape and its tag are added together, which keeps the two lists index-aligned.
            div.lineOptions.add(line)
            div.lineTags.add(tag)
        }

        if(geometryType == GeometryType.POLYGON && points.size >= 2) {
            val polygon = PolygonOptions().apply {
                strokeColor = style.color
                isVisible = true
                fillColor = style.fillColor
                strokeWidth = style.strokeWidth * DensityUtils.displayDensityScale
                zIndex = 100000.0f
                isEnabled = enabled
                for(point in points) {
                    addPoint(point.resolveLocation(data))
                }
            }
            div.polygonOptions.add(polygon)
            div.polygonTags.add(tag)
        }

        for (featurePoint in points) {
            // Points whose snap id resolves to an existing track point get no marker
            if (featurePoint.snapId != "" && TrackPoint.findByUuid(featurePoint.snapId) != null) {
                continue
            }

            val marker = MarkerOptions().apply {
                position = featurePoint.resolveLocation(data)
                isEnabled = enabled
                isInteractive = true
                title = feature.layerId
                isFixedSize = false
                if (points[0].fixQuality != 0 && AppPreferences.isShowElevation) {
                    iconName = UnitFormatter.formatLengthDecimal(featurePoint.elevation)
                }
                // For point features, the layer's label value is used whenever the layer has a
                // label field, even if that value is empty. Otherwise the feature number is shown
                // if point numbers are enabled. Line and polygon vertices show their sequence
                // number instead.
                iconGroup = if(geometryType == GeometryType.POINT) {
                    if(hasLabelField) labelValue else if(AppPreferences.isShowPointNumber) feature.featureId.toString() else ""
                } else {
                    if(AppPreferences.isShowPointNumber) featurePoint.seq.toString() else ""
                }
                if (feature.featureId == 70L) {
                    Log.e("FID", "Feature ID 70")
                }
                // Unlike lines and polygons, which are always visible, markers follow the layer's
                // drawn flag.
                isVisible = featureLayer.isDrawn
                symbol = style
                updateRenderedSymbol()
            }

            div.markerOptions.add(marker)
            // The marker tag extends the feature tag with the point's sequence and id; for
            // example, seq 3 and id 12 give "FEATURE||L1||U9||3||12".
            div.markerTags.add(tag + "||" + featurePoint.seq + "||" + featurePoint.id)
        }

        return div
    }

    /**
     * Merges the options of every feature on the layer. It returns an empty result when no feature
     * matches, and each conversion looks up the layer again.
     */
    fun convertLayer(layerId: String): FeatureOptions {
        val div = FeatureOptions()
        for (feature in data.features.filter { it.layerId == layerId }) {
            div.merge(convertFeature(feature))
        }
        return div
    }


}
