/*
 * Immutable antenna record: name, frequency label, and numbers N, E, U.
 */
package app.gnss

data class AntennaModel(val Name: String, val Frequency: String, val N: Double, val E: Double, val U: Double)
