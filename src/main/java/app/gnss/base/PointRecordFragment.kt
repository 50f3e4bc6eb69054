package app.gnss.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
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
import app.util.vibrate2
import np.com.softwel.nwash_cu.R

/**
 * Allows recording of only points
 */
class PointRecordFragment : PointFragment() {

    /**
     * Factory for creating a point record fragment
     */
    companion object Factory {

        /**
         * Creates a new instance of a point record fragment
         * @param layer_id Id of the layer to which newly added points will belong
         */
        fun create(layer_id: String): PointRecordFragment {
            val ret = PointRecordFragment()
            val bundle = Bundle()
            bundle.putString("layer_id", layer_id)
            ret.arguments = bundle
            return ret
        }
    }

    /**
     * @see [androidx.fragment.app.Fragment.onCreateView]
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_record_point, container, false)
    }

    /**
     * Handles a new GNSS point
     * @param pt Location to add to the feature
     * @param additionalData Additional information to store along with the point
     * @return `true` if successful, `false` if the point was rejected
     */
    override fun handlePoint(pt: GnssPoint, additionalData: Described?): Boolean {

        val lyr = FeatureLayer.dao.findByUuid(title)
        // A missing layer is rejected as well, since null is not POINT.
        if (lyr?.geomType != GeometryType.POINT) {
            Toast.makeText(context, "Incorrect layer type", Toast.LENGTH_SHORT).show()
            return false
        }

        val remarks = view?.findViewById<EditText>(ViewIds.txtRemarks)?.text.toString()
        // Point features are saved with an empty name. Each point becomes its own new feature.
        val feature = Feature(-1L, layerId = title, name = "", remarks = remarks)
        feature.save()
        feature.appendPoint(pt, additionalData)
        // The label shows the id the next point will get, and it is refreshed after each save.
        requireView().findViewById<TextView>(ViewIds.lblPointId).text = "New Point ID: ${Feature.nextRowId}"
        mapSession?.gnssListener?.addFeature(feature)
        // The attribute fragment now targets the point that was just created.
        listener?.setFeatureUuid(feature.uuid)
        listener?.setDrawing(false)

        Toast.makeText(context, R.string.point_recorded, Toast.LENGTH_SHORT).show()

        // Also prompt user to edit attributes
        var askAttributes = false

        if (AppPreferences.instance.isVibrateOnRecord) {
            vibrate2()
        }

        // NEVER skips the prompt, IF_MEDIA prompts only when the layer has audio, photo or video
        // fields, and ALWAYS always prompts.
        when(AppPreferences.instance.attrRecordMode) {

            GalleryPolicy.NEVER -> askAttributes = false

            GalleryPolicy.IF_MEDIA -> {
                val feat = FeatureLayer.dao.findByUuid(feature.layerId)
                // The !! throws if the layer lookup returns null.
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

        if (askAttributes) {

            val dialog = ConfirmDialogFragment.factory
                .create(R.string.feature_recorded, R.string.feature_recorded_msg, R.string.yes, R.string.no, true)
            dialog.setPositiveEnabled {
                mapSession?.activityRef?.get()?.showFragment(
                    PointInfoFragment.factory.create("FEATURE||${feature.layerId}||${feature.uuid}"))

                true
            }

            dialog.show(parentFragmentManager, null)

        }

        return true
    }

    /**
     * Sets up attribute record fragment for taking attributes
     * @see [androidx.fragment.app.Fragment.onViewCreated]
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title is set here rather than in onCreate, so it stays unset until the view exists.
        // The !! requires the fragment to have been created through create().
        title = requireArguments().getString("layer_id")!!

        // A new attribute fragment replaces the container contents on the activity's manager every
        // time the view is created.
        listener = AttributeFragment.create(title)
        requireActivity().supportFragmentManager
            .beginTransaction()
            .replace(R.id.attrFragmentContainer, listener!!)
            .commit()

        requireView().findViewById<TextView>(ViewIds.lblPointId).text = "New Point ID: ${Feature.nextRowId}"
    }

    /**
     * Disables / enables interactions in the fragment
     * @param value `true` to indicate the user can interact with the fragment
     */
    override fun setActive(value: Boolean) {
        view?.findViewById<EditText>(ViewIds.txtRemarks)?.isEnabled = value
        listener?.setInteractive(value)
    }

    /**
     * @see [androidx.fragment.app.Fragment.onDestroyView]
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
