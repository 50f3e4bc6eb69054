/*
 * Builds the KMZ export or share dialog and passes the chosen options to KmzExportService,
 * following the same two-step setup as the CSV dialog. onCreateDialog inflates the layout, reads
 * the share flag and creates the AlertDialog with placeholder buttons. onStart then refills
 * layersLayout with one checkbox per feature layer, resets the name and layer choice and installs
 * the click handlers. The rdoKml radio button is read at click time and forwarded as the last
 * service argument.
 */
package app.dialog

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.attributes.FeatureLayer
import app.attributes.Track
import app.migration.Project
import app.photo.Photo
import com.google.android.material.textfield.TextInputEditText
import np.com.softwel.nwash_cu.R
import np.com.softwel.nwash_cu.exports.kml.KmzExportService

class KmlExportDialog : DialogFragment() {

    /**
     * Stored both by newInstance and from the "share" argument in onCreateDialog. It decides the
     * title, the positive button label and which service entry point runs.
     */
    var share = false

    lateinit var layersLayout: LinearLayout
    lateinit var txtExportName: TextInputEditText
    lateinit var chkPhotos: CheckBox
    lateinit var chkTracks: CheckBox
    lateinit var chkAllLayers: CheckBox
    lateinit var rdoKml: RadioButton

    /**
     * Holds the layer checkboxes currently in layersLayout. Their text doubles as the layer
     * identifier passed to the service.
     */
    private val layerBoxes = ArrayList<CheckBox>()

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_kmz_file_export, null, false)
        layersLayout = view.findViewById(R.id.layersLayout) as LinearLayout
        txtExportName = view.findViewById(R.id.txtExportName) as TextInputEditText
        chkAllLayers = view.findViewById(R.id.chkAllLayers) as CheckBox
        chkPhotos = view.findViewById(R.id.chkPhotos) as CheckBox
        chkTracks = view.findViewById(R.id.chkTracks) as CheckBox
        rdoKml = view.findViewById(R.id.rdoKml) as RadioButton

        if (arguments != null) {
            share = requireArguments().getBoolean("share")
        }

        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setTitle(if (share) R.string.share_kmz else R.string.export_kmz)
        builder.setView(view)
        // Passing null here leaves the button without a handler until onStart sets one. That lets
        // the click keep the dialog open when nothing can be exported.
        builder.setPositiveButton(if (share) R.string.share else R.string.export, null)
        builder.setNegativeButton(R.string.cancel, null)
        return builder.create()
    }

    override fun onStart() {
        super.onStart()

        val alertDialog = dialog as AlertDialog
        // onStart runs each time the dialog becomes visible, so the boxes from an earlier run are
        // removed before a full set of layer checkboxes is added to layersLayout and layerBoxes.
        for (box in layerBoxes) layersLayout.removeView(box)
        layerBoxes.clear()
        for (layer in FeatureLayer.getAllLayers()) {
            val box = CheckBox(activity)
            box.text = layer.title
            layerBoxes.add(box)

            layersLayout.addView(box)
        }

        val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)

        // The layer choice resets on every start, so returning to the dialog always shows all
        // layers ticked and locked.
        chkAllLayers.isChecked = true
        lockLayerBoxes()

        // Project.current() must not be null, or this throws. The default name is the bare project
        // name, with no suffix added.
        val project = Project.current()!!
        txtExportName.setText(project.name)

        negativeButton.setOnClickListener { alertDialog.dismiss() }
        positiveButton.setOnClickListener {
            // Maps ticked boxes to their titles. For example, with three layers and only the
            // second ticked, the list holds just that title.
            val layers = ArrayList(layerBoxes.filter { checkbox -> checkbox.isChecked }.map { checkbox -> checkbox.text.toString() })

            // This check uses the stored photo and track counts, not the checkboxes. The toast
            // appears only when no layer is ticked and both counts are zero.
            if (layers.count() == 0 && Photo.count() == 0 && Track.count() == 0) {
                Toast.makeText(context, "Nothing to share or export!", Toast.LENGTH_SHORT).show()
            } else {
                if (share) {
                    // Arguments are passed as name, photos, tracks, layers and then whether the
                    // KML radio button is selected.
                    KmzExportService.startShared(requireActivity(), txtExportName.text.toString(), chkPhotos.isChecked, chkTracks.isChecked, layers, rdoKml.isChecked)
                } else {
                    KmzExportService.start(requireActivity(), txtExportName.text.toString(), chkPhotos.isChecked, chkTracks.isChecked, layers, rdoKml.isChecked)
                }
                alertDialog.dismiss()
            }
        }

        chkAllLayers.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
              lockLayerBoxes()
            } else {
                unlockLayerBoxes()
            }
        }
    }

    /**
     * Forces every layer box ticked and greyed out while "All layers" is checked.
     */
    fun lockLayerBoxes() {
        for (box in layerBoxes) {
            box.isChecked = true
            box.isEnabled = false
        }
    }

    /**
     * Enables the boxes without changing their ticks, so they start fully ticked after a lock.
     */
    fun unlockLayerBoxes() {
        for (box in layerBoxes) {
            box.isEnabled = true
        }
    }

    //region View Cache
    private val viewCache = mutableMapOf<Int, View>()

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    fun clearViews() {
        viewCache.clear()
    }
    //endregion View Cache

    companion object Factory {
        /**
         * The share flag goes into the arguments so that the mode survives the fragment being
         * recreated.
         */
        fun newInstance(share: Boolean): KmlExportDialog {
            val dialog = KmlExportDialog()

            val args = Bundle()
            args.putBoolean("share", share)

            dialog.arguments = args

            dialog.share = share

            return dialog
        }
    }
}
