/*
 * Holds the one geoid used for height conversion and switches it by file name. On first use it
 * loads the name saved in preferences and, if that fails, saves "None" back.
 */
package geoid

import app.util.AppDirectories
import app.util.preferences
import java.util.Locale

object GeoidManager {

    private var selectedGeoid: Geoid = NoGeoid()

    init {
        val geoidName = preferences.getString("pref_geoid_file", "None")
        if (!selectGeoidFile(geoidName)) {
            preferences.edit()
                .putString("pref_geoid_file", "None")
                .apply()
        }
    }

    fun getGeoid(): Geoid {
        return selectedGeoid
    }

    /**
     * Names of files in the geoids directory ending in gtx in any letter case, sorted; an
     * unreadable directory gives an empty list.
     */
    fun listGeoidFiles() : ArrayList<String> {
        val files = AppDirectories.geoidsDirectory.listFiles { _, name ->
            name.lowercase(Locale.ROOT).endsWith("gtx")
        } ?: return ArrayList()
        try {
            return ArrayList(files.map { it.name }.sorted())
        } catch (e: Exception) {
            e.printStackTrace()
            // that's okay, return empty list
        }
        return ArrayList()
    }

    /**
     * True for null or "None" and for a loaded file. A missing file returns false and keeps the
     * current geoid, while a load exception switches to NoGeoid.
     */
    fun selectGeoidFile(name: String?): Boolean {
        if (name == null || name == "None") {
            selectedGeoid = NoGeoid()
            return true
        }
        try {
            val loadedGeoid = GtxGeoid.open(name)
            if (loadedGeoid != null) {
                selectedGeoid = loadedGeoid
                return true
            }
            return false
        } catch (e: Exception) {
            // couldn't load file or unsupported file
            selectedGeoid = NoGeoid()
            return false
        }
    }

    fun getOrthometricHeight(lat: Double, lon: Double, ellipsoidHt: Double): Double {
        return getGeoid().toOrthometric(lat, lon, ellipsoidHt)
    }

}
