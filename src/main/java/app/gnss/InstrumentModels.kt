/*
 * Process-wide mutable registry of instrument models, filled by populateModels.
 */
package app.gnss

object InstrumentModels {
    val models = ArrayList<InstrumentModel>()
    /**
     * Returns the same list object, not a copy.
     */
    val all get() = models
}
