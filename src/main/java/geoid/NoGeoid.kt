/*
 * Placeholder geoid that gives 0.0 for every height and is named "None".
 */
package geoid

class NoGeoid : Geoid {

    override fun toOrthometric(lat: Double, lon: Double, ellipsoidHt: Double): Double {
        return 0.0
    }

    override fun getName(): String {
        return "None"
    }

}
