/*
 * Measurement modes selected by the measure tool's toggle buttons.
 */
package app.map

enum class MeasureType { NONE, LENGTH, AREA }
