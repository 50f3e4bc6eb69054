package app.gnss.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import app.attributes.AttributeType
import app.attributes.Described
import app.attributes.Feature
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.dialog.ConfirmDialogFragment
import app.gnss.GnssPoint
import app.gnss.recording.AttributeFragment
import app.gnss.recording.PointInfoFragment
import app.util.AppPreferences
import app.util.GalleryPolicy
import app.util.ViewIds
import app.util.mapSession
import app.util.preferences
import app.util.showFragmentToastMessage
import app.util.vibrate2
import np.com.softwel.nwash_cu.R

/**
 * Allows recording a line or a polygon.
 */
class LineRecordFragment : PointFragment() {

    /**
     * Factory for creating a line or polygon record fragment
     */
    companion object Factory {

        /**
         * Held in the companion object, so it is shared by every instance and outlives any one
         * fragment. A freshly created view restores the last enabled state from it.
         */
        private var lastEnabled = false

        /**
         * Creates a new instance of a line record fragment
         * @param layer_id Id of the layer to which newly added points will belong
         * @param feature_id Id of the feature to select by default. If empty, the previously used line is selected when available.
         */
        fun create(layer_id: String, feature_id: String): LineRecordFragment {
            val ret = LineRecordFragment()
            val bundle = Bundle()
            bundle.putString("layer_id", layer_id)
            bundle.putString("feature_id", feature_id)
            // The layer id doubles as the fragment title. Later lookups such as
            // FeatureLayer.dao.findByUuid(title) depend on this.
            ret.title = layer_id
            ret.arguments = bundle
            return ret
        }
    }

    /**
     * Empty means no feature was requested. In that case onViewCreated falls back to the
     * "prev_line" preference.
     */
    private var featureId = ""
    var spinnerAdapter: ArrayAdapter<Feature>? = null
        private set

    /**
     * Handles a new GNSS point
     * @param pt Location to add to the feature
     * @param additionalData Additional information to store along with the point
     * @return `true` if successful, `false` if the point was rejected
     */
    override fun handlePoint(pt: GnssPoint, additionalData: Described?): Boolean {
        val lyr = FeatureLayer.dao.findByUuid(title)

        // Only a point layer is rejected here. A null layer passes this check and is treated as a
        // line or polygon layer.
        if (lyr?.geomType == GeometryType.POINT) {
            Toast.makeText(context, "Incorrect layer type", Toast.LENGTH_SHORT).show()
            return false
        }
        // With no view, text.toString() on null yields the string "null" rather than an empty
        // remark.
        val remarks = view?.findViewById<EditText>(ViewIds.txtRemarks)?.text.toString()


        // User chose to create a new feature, let's do that now
        if (requireView().findViewById<RadioButton>(ViewIds.rbNewLine).isChecked) {
            val txtName = requireView().findViewById<EditText>(ViewIds.txtLineName)
            val name = txtName?.text.toString()
            if (name.isBlank()) {
                showFragmentToastMessage(this, getString(R.string.enter_name))
                return false
            }

            // Check if the name is duplicate within the layer
            for (fFeature in FeatureLayer.dao.getFeaturesByLayer(title)) {
                if (fFeature.name == name) {
                    showFragmentToastMessage(this,
                        getString(R.string.line_exists, name))
                    return false
                }
            }
            // Save the feature and add a point to respective feature
            val feature = Feature(-1L, layerId = title, name = name, remarks = remarks)
            // The feature is saved before appendPoint, so it exists and has a uuid before the
            // point is attached.
            feature.save()
            feature.appendPoint(pt, additionalData)

            // Need to refresh the attribute fragment with the UUID of the newly created feature
            mapSession?.gnssListener?.addFeature(feature)
            // The attribute fragment is pointed at the new feature's uuid so its attributes are
            // stored against it.
            listener?.setFeatureUuid(feature.uuid)
            listener?.setDrawing(false)

            // Now let's display the newly created feature in the select spinner
            populateSpinner()

            // Finally, switch to spinner for users to be able to add more points
            requireView().findViewById<RadioButton>(ViewIds.rbExistingLine).isChecked = true
            requireView().findViewById<EditText>(ViewIds.txtLineName).visibility = View.GONE
            requireView().findViewById<Spinner>(ViewIds.spinLines).visibility = View.VISIBLE

            // Add a toast message
            // Also prompt user to edit attributes
            var askAttributes = false

            when(AppPreferences.instance.attrRecordMode) {

                GalleryPolicy.NEVER -> askAttributes = false

                GalleryPolicy.IF_MEDIA -> {
                    val feat = FeatureLayer.dao.findByUuid(feature.layerId)
                    // The !! throws if the layer cannot be found. The dialog is asked for if any
                    // field is audio, photo or video.
                    for(fType in feat?.attributeFields!!) {
                        if (fType.dataType == AttributeType.AUDIO ||
                            fType.dataType == AttributeType.PHOTO ||
                            fType.dataType == AttributeType.VIDEO)  {

                                askAttributes = true
                        }
                    }
                }

                GalleryPolicy.ALWAYS -> askAttributes = true
            }

            if (AppPreferences.instance.isVibrateOnRecord) {
                vibrate2()
            }

            if (askAttributes) {


                val dialog = ConfirmDialogFragment.factory
                    .create(R.string.feature_recorded, R.string.feature_recorded_msg, R.string.yes, R.string.no, true)
                dialog.setPositiveEnabled {
                    // The key has the form "FEATURE||<layerId>||<uuid>", e.g. "FEATURE||L1||abc".
                    mapSession?.activityRef?.get()?.showFragment(
                        PointInfoFragment.factory.create("FEATURE||${feature.layerId}||${feature.uuid}"))
                    true
                }

                dialog.show(parentFragmentManager, null)

            } else {
                // Simple toast notification to notify the user about the recording
                Toast.makeText(context, R.string.point_recorded, Toast.LENGTH_SHORT).show()
            }

            // Select the newly created feature in the spinner
            val adapter = spinnerAdapter!!
            val sz = adapter.count

            for (i in 0 until sz) {
                val itm = adapter.getItem(i)!!
                if (itm.uuid == feature.uuid) {
                    requireView().findViewById<Spinner>(ViewIds.spinLines).setSelection(i)
                    break
                }
            }
        } else {
            // User chose to append the point to an already existing feature
            // Try to validate the selected feature
            if (requireView().findViewById<Spinner>(ViewIds.spinLines).selectedItemPosition < 0) {
                showFragmentToastMessage(this, getString(R.string.select_line))
                return false
            }

            val feature = spinnerAdapter?.getItem(requireView().findViewById<Spinner>(ViewIds.spinLines).selectedItemPosition)
            if (feature == null) {
                showFragmentToastMessage(this, getString(R.string.select_line))
                return false
            }

            // Save the feature, which now contains an extra point
            feature.remarks = remarks
            feature.save()
            feature.appendPoint(pt, additionalData)

            // Refresh the existing fragment
            mapSession?.gnssListener?.addFeature(feature)
            listener?.setDrawing(false)

             Toast.makeText(context, R.string.point_recorded, Toast.LENGTH_SHORT).show()

            if (AppPreferences.instance.isVibrateOnRecord) {
                vibrate2()
            }
        }
        return true
    }

    /**
     * @see [androidx.fragment.app.Fragment.onCreate]
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if the fragment was built without create(), because then there is no
        // layer_id.
        title = requireArguments().getString("layer_id")!!
        featureId = requireArguments().getString("feature_id") ?: ""
    }

    /**
     * @see [androidx.fragment.app.Fragment.onCreateView]
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_record_line, container, false)
    }

    /**
     * Sets up the attribute fragment and the line selection
      * @see [androidx.fragment.app.Fragment.onViewCreated]
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The attribute fragment is replaced on the activity's fragment manager, not the child
        // manager, with a fresh instance on every view creation.
        listener = AttributeFragment.create(title)
        requireActivity().supportFragmentManager
            .beginTransaction()
            .replace(R.id.attrFragmentContainer, listener!!)
            .commit()

        val rads = requireView().findViewById<RadioGroup>(ViewIds.rgLineMode)
        rads.setOnCheckedChangeListener { _, _ ->
            val isNewLine = requireView().findViewById<RadioButton>(ViewIds.rbExistingLine).isChecked
            requireView().findViewById<EditText>(ViewIds.txtLineName).visibility =
                if (isNewLine) View.GONE else View.VISIBLE
            requireView().findViewById<Spinner>(ViewIds.spinLines).visibility =
                if (isNewLine) View.VISIBLE else View.GONE
            if (isNewLine)
                populateSpinner()

            // Exceptions are caught and printed so that a failed attribute refresh does not break
            // the mode switch.
            try {
                updateLayerSelection()
            }
            catch(x: Exception) {
                x.printStackTrace()
            }
        }

        requireView().findViewById<Spinner>(ViewIds.spinLines).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?, view: View?,
                position: Int, id: Long,
            ) {
                val itm = spinnerAdapter?.getItem(requireView().findViewById<Spinner>(ViewIds.spinLines).selectedItemPosition)
                val selectedUuid = itm?.uuid
                listener?.setFeatureUuid(selectedUuid)
                listener?.refresh()
                // The chosen uuid is saved so the next fragment without a feature_id reselects
                // this line.
                preferences.edit().putString("prev_line", selectedUuid).apply()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                listener?.setFeatureUuid(null)
                listener?.refresh()
            }
        }

        populateSpinner()
        var selectedFeatureId = featureId
        if (selectedFeatureId == "") {
            selectedFeatureId = preferences.getString("prev_line", "")!!
        }
        // The saved or requested uuid is used only if it still exists in this layer's list.
        // Otherwise the fragment starts in new-line mode with a generated name.
        if (selectedFeatureId.isNotEmpty() && indexOfUuid(selectedFeatureId) != -1) {
            requireView().findViewById<RadioButton>(ViewIds.rbNewLine).isChecked = false
            requireView().findViewById<RadioButton>(ViewIds.rbExistingLine).isChecked = true
            requireView().findViewById<Spinner>(ViewIds.spinLines).visibility = View.VISIBLE
            requireView().findViewById<EditText>(ViewIds.txtLineName).visibility = View.GONE
            requireView().findViewById<Spinner>(ViewIds.spinLines).setSelection(indexOfUuid(selectedFeatureId))
        } else {
            requireView().findViewById<RadioButton>(ViewIds.rbNewLine).isChecked = true
            requireView().findViewById<RadioButton>(ViewIds.rbExistingLine).isChecked = false
            requireView().findViewById<EditText>(ViewIds.txtLineName).setText(defaultLineName())
        }

        // The enabled state is reapplied so the new views match the state from the last setActive
        // call.
        setActive(LineRecordFragment.lastEnabled)
    }

    /**
     * Called by parent activity to enable / disable all children
     * @param value `true` to indicate the user can interact with the fragment
     */
    override fun setActive(value: Boolean) {
        // This is stored before touching the views, so the value survives even when no view exists
        // yet.
        lastEnabled = value
        view?.findViewById<ConstraintLayout>(ViewIds.layoutLineSelection)?.isEnabled = value
        view?.findViewById<RadioButton>(ViewIds.rbExistingLine)?.isEnabled = value
        view?.findViewById<RadioButton>(ViewIds.rbNewLine)?.isEnabled = value
        view?.findViewById<EditText>(ViewIds.txtRemarks)?.isEnabled = value
        view?.findViewById<EditText>(ViewIds.txtLineName)?.isEnabled = value
        view?.findViewById<Spinner>(ViewIds.spinLines)?.isEnabled = value
        listener?.setInteractive(value)
    }

    /**
     * Searches for a feature with given UUID in the spinner
     * @param uuid UUID of the feature being searched
     * @return Index of the feature if found else `-1`
     */
    fun indexOfUuid(uuid: String): Int {
        // This throws if called before populateSpinner has created the adapter.
        val adapter = spinnerAdapter!!
        val sz = adapter.count

        for (i in 0 until sz) {
            val itm = adapter.getItem(i)!!
            if (itm.uuid == uuid)
                return i
        }
        return -1
    }

    /**
     * Chooses a default name to give a new line
     * @return Default name for a new line
     */
    fun defaultLineName(): String {
        val lyr = FeatureLayer.dao.findByUuid(title)
        val baseName = lyr!!.title
        // All features are scanned, not just this layer's. If names "Roads 1" and "Roads 2" exist,
        // the result is "Roads 3".
        val features = Feature.dao.all
        var idx = 1
        // The loop always ends because the feature list is finite, so some index is eventually
        // unused.
        while (true) {
            var isUnique = true
            for (fFeature in features) {
                if (fFeature.name == "$baseName $idx") {
                    isUnique = false
                    break
                }
            }
            if (isUnique)
                break
            idx++
        }

        return "$baseName $idx"
    }

    /**
     * Retrieves the feature selected in the spinner
     * @return Feature being currently recorded
     */
    fun getSelectedFeature(): Feature? {
        var ret: Feature? = null
        try {
            if (spinnerAdapter != null) {
                ret = spinnerAdapter?.getItem(requireView().findViewById<Spinner>(ViewIds.spinLines).selectedItemPosition)
            }
        } catch (_: Exception) {}
        return ret
    }

    /**
     * Updates the attribute fragment with the currently selected feature
     */
    fun updateLayerSelection() {
        val isReuseLayer = requireView().findViewById<RadioButton>(ViewIds.rbExistingLine).isChecked
        if (isReuseLayer)  {
            if (requireView().findViewById<Spinner>(ViewIds.spinLines).selectedItemPosition >= 0) {
                val itm = spinnerAdapter?.getItem(requireView().findViewById<Spinner>(ViewIds.spinLines).selectedItemPosition)
                listener?.setFeatureUuid(itm?.uuid)
            }
            else {
                listener?.setFeatureUuid(null)
            }
        }
        else {
            listener?.setFeatureUuid(null)
        }

        listener?.refresh()
    }

    /**
     * Loads line items into the spinner
     * @param activeFeature Feature to select by default
     */
    fun populateSpinner(activeFeature: Feature? = null) {
        val features = FeatureLayer.dao.getFeaturesByLayer(title)
        // With an empty list this gives -1, and the same happens when activeFeature is not in the
        // list.
        val idx = if (activeFeature == null) {
            // Select the last added feature by default
            features.size - 1
        } else {
            features.indexOfFirst { it.uuid == activeFeature.uuid }
        }
        spinnerAdapter = ArrayAdapter(requireContext(),
            android.R.layout.simple_spinner_dropdown_item, features)
        val spinView = view?.findViewById<Spinner>(ViewIds.spinLines)
        spinView?.adapter = spinnerAdapter
        spinView?.setSelection(idx)
    }

    /**
     * @see [androidx.fragment.app.Fragment.onDestroyView]
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
