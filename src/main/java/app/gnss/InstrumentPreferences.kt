/*
 * Keeps an in-memory map from device name to model name and mirrors it in the "instrument_models"
 * SharedPreferences file. load must run before modelFor can see stored choices, and saveSelection
 * updates both the map and the file.
 */
package app.gnss

import android.content.Context
import android.content.SharedPreferences
import np.com.softwel.nwash_cu.App

/**
 * Remembers the instrument model last used with each receiver, keyed by the device name.
 */
object InstrumentPreferences {
    private val selections = HashMap<String, String>()

    private val store: SharedPreferences
        get() = App.AppContext.getSharedPreferences("instrument_models", Context.MODE_PRIVATE)

    fun load() {
        selections.clear()
        // Entries in the file whose values are not strings are skipped.
        for ((deviceName, modelName) in store.all) {
            if (modelName is String) {
                selections[deviceName] = modelName
            }
        }
    }

    fun modelFor(deviceName: String): String? {
        return selections[deviceName]
    }

    fun saveSelection(deviceName: String, modelName: String) {
        selections[deviceName] = modelName
        store.edit().putString(deviceName, modelName).apply()
    }
}
