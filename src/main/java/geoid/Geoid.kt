/*
 * Converts ellipsoidal heights to orthometric ones for a named geoid model.
 */
package geoid

interface Geoid {

    fun toOrthometric(lat: Double, lon: Double, ellipsoidHt: Double) : Double

    fun getName(): String

}
