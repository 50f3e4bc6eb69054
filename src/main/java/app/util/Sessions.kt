/*
 * Getter functions for the package-level mapSession, locationSource and dataStore values, each of
 * which may be null.
 */
package app.util

import app.map.DrawingController
import app.map.MapLayerController
import app.map.MeasureTool

fun getMapSession(): MapLayerController? = mapSession

fun getLocationSource(): DrawingController? = locationSource

fun getDataStore(): MeasureTool? = dataStore
