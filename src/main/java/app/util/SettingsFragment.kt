/*
 * Shows the app's preference screen from an XML resource, adds a geoid-file list built at runtime,
 * and keeps each preference's summary in step with its stored value. While resumed, it listens for
 * shared preference changes. A change to the chainage interval, length unit or geoid file runs a
 * matching handler, then every summary is refreshed and the change is passed to the listener set
 * through setChangeListener.
 */
package app.util

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import app.migration.Project
import geoid.GeoidManager
import np.com.softwel.nwash_cu.App
import np.com.softwel.nwash_cu.R
import kotlin.math.ceil

class SettingsFragment : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Minimum chainage interval in meters; applyChainageInterval converts it to feet when lengths
     * are not metric.
     */
    private var minChainage: Double = 10.0
    private var externalListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    fun updateAppFolderSummary() {
        val appFolderPref = findPreference<Preference>("pref_app_folder")!!
        appFolderPref.summary = AppDirectories.conditionUpdateDirectory.absolutePath
    }

    fun addGeoidPreference() {
        val lp = ListPreference(App.getContext())
        lp.key = "pref_geoid_file"

        val category = findPreference<PreferenceCategory>("PREF_GEOID_CATEGORY")!!

        val geoidList = GeoidManager.listGeoidFiles()
        // "None" always comes first, so the user can choose no geoid file. Entries and values are
        // the same strings, so the stored value is the display name.
        val displayList = mutableListOf<CharSequence>("None")
        displayList.addAll(geoidList)

        lp.entries = displayList.toTypedArray()
        lp.entryValues = displayList.toTypedArray()
        lp.title = "Geoid File"
        lp.summary = GeoidManager.getGeoid().getName()
        lp.dialogTitle = "Select Geoid File"
        lp.isPersistent = true
        lp.value = GeoidManager.getGeoid().getName()
        category.addPreference(lp)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        addGeoidPreference()
        updateSummaries()
        updateAppFolderSummary()
    }

    override fun onPause() {
        super.onPause()
        // Together with onResume, this means changes are handled, and forwarded, only while the
        // fragment is resumed.
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        prefs!!
        when (key) {
            "pref_chainage_interval" -> applyChainageInterval(prefs)
            "pref_length_unit" -> updateChainageUnit(prefs)
            "pref_geoid_file" -> loadGeoidFile(prefs)
        }
        updateSummaries()
        // The external listener is called after local handling and the summary refresh have run.
        externalListener?.onSharedPreferenceChanged(prefs, key)
    }

    fun applyChainageInterval(pref: SharedPreferences) {
        var minValue = minChainage
        val isMetric = AppSettings.isLengthMetric
        if (!isMetric) {
            // Round the minimum, converted to feet, up at its order of magnitude
            val feetValue = minValue / 0.3048
            var order = 1
            var scaled = feetValue
            // The do-while divides at least once, so order is at least 10. For example, 10 m gives
            // 32.81 ft; one pass makes scaled 3.28 and order 10, so minValue becomes 10 ×
            // ceil(3.281) = 40 ft.
            do {
                scaled /= 10.0
                order *= 10
            } while (scaled > 10.0)
            minValue = order * ceil(feetValue / order)
        }

        // Text that is missing or not numeric is treated as 50.
        val interval = pref.getString("pref_chainage_interval", "50")?.toDoubleOrNull() ?: 50.0
        val pref = findPreference<EditTextPreference>("pref_chainage_interval")

        // Below the minimum, the minimum is stored through AppSettings and shown in the summary;
        // otherwise the entered interval is shown.
        if (interval < minValue) {
            Toast.makeText(App.getContext(), "Chainage interval set to minimum", Toast.LENGTH_SHORT).show()
            AppSettings.setChainageInterval(Project.current(), minValue)
        } else {
            minValue = interval
        }

        if (isMetric) {
            pref?.summary = "${minValue}m"
        } else {
            pref?.summary = "${minValue}ft"
        }
    }

    fun loadGeoidFile(pref: SharedPreferences) {
        val path = pref.getString("pref_geoid_file", "None")
        // On failure, the stored value is reset to "None". While the listener is registered, that
        // write fires onSharedPreferenceChanged again for this key.
        if(GeoidManager.selectGeoidFile(path)){
            (findPreference<Preference>("pref_geoid_file")!! as ListPreference).summary = pref.getString("pref_geoid_file", "None")
        }
        else
        {
            Toast.makeText(activity, "Geoid Loading Failed!", Toast.LENGTH_SHORT).show()
            pref.edit().putString("pref_geoid_file", "None").apply()
        }
    }


    fun updateChainageUnit(pref: SharedPreferences) {
        val chainagePref = findPreference<EditTextPreference>("pref_chainage_interval")
        val chainage = pref.getString("pref_chainage_interval", "50")!!

        // The stored number is shown unconverted with a unit suffix. A lengthUnit other than these
        // two strings leaves the summary unchanged.
        when (AppSettings.lengthUnit) {
            "Meters, Kilometers" -> chainagePref?.summary = "${chainage}m"
            "Feet, Miles" -> chainagePref?.summary = "${chainage}ft"
        }
    }

    fun updateSummaries() {
        // Goes through every stored key. Keys with no matching list or text preference are passed
        // over, and any exception is swallowed so one bad key doesn't stop the rest.
        val prefs = preferenceScreen.sharedPreferences?.all ?: return
        for (key in prefs.keys) {
            try {
                val pref = findPreference<Preference>(key)
                if (pref is ListPreference) pref.summary = pref.value
                if (pref is EditTextPreference) pref.summary = pref.text
            } catch (_: Exception) {}
        }
    }

    fun setChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) {
        externalListener = l
    }

    val views = mutableMapOf<Int, View>()

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the map drops references to views that belong to the destroyed view hierarchy.
        views.clear()
    }
}
