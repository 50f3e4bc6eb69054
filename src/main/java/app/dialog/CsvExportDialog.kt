/*
 * Collects CSV export or share options and hands them to CsvExportService. onCreateDialog inflates
 * the layout, reads the share flag and builds an AlertDialog. onStart runs once the dialog is
 * shown, and it rebuilds one checkbox per feature layer, resets the form and attaches the real
 * button handlers. layerBoxes is shared by onStart, the lock and unlock helpers and the positive
 * handler, which turns the ticked boxes into layer titles.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.attributes.FeatureLayer
import app.attributes.Track
import app.migration.Project
import app.photo.Photo
import com.google.android.material.textfield.TextInputEditText
import np.com.softwel.nwash_cu.R
import np.com.softwel.nwash_cu.exports.csv.CsvExportService

class CsvExportDialog : DialogFragment() {

    /**
     * Picks share or export mode. It is set by newInstance and read again from the "share"
     * argument, so a fragment recreated from its arguments keeps its mode.
     */
    var share = false

    lateinit var layersLayout: LinearLayout
    lateinit var txtExportName: TextInputEditText
    lateinit var chkPhotos: CheckBox
    lateinit var chkTracks: CheckBox
    lateinit var chkMediaFiles: CheckBox
    lateinit var chkAllLayers: CheckBox

    /**
     * Holds the checkboxes added by the latest onStart, one per layer, and each box's text is the
     * layer title sent for export.
     */
    private val layerBoxes = ArrayList<CheckBox>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_csv_export, null, false)
        layersLayout = view.findViewById(R.id.layersLayout) as LinearLayout
        txtExportName = view.findViewById(R.id.txtExportName) as TextInputEditText
        chkAllLayers = view.findViewById(R.id.chkAllLayers) as CheckBox
        chkPhotos = view.findViewById(R.id.chkPhotos) as CheckBox
        chkTracks = view.findViewById(R.id.chkTracks) as CheckBox
        chkMediaFiles = view.findViewById(R.id.chkMediaFiles) as CheckBox

        if (arguments != null) {
            share = requireArguments().getBoolean("share")
        }

        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setTitle(if (share) R.string.share_csv else R.string.export_csv)
        builder.setView(view)
        // A null listener only makes the button appear. onStart replaces its click handler so the
        // dialog closes only after an export or share starts.
        builder.setPositiveButton(if (share) R.string.share else R.string.export, null)
        builder.setNegativeButton(R.string.cancel, null)
        return builder.create()
    }

    override fun onStart() {
        super.onStart()

        val alertDialog = dialog as AlertDialog
        // Each call to onStart rebuilds the layer checkboxes, replacing any set added before.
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

        // Each start resets the choice to all layers, so every layer box ends up ticked and
        // disabled.
        chkAllLayers.isChecked = true
        lockLayerBoxes()

        // This throws if there is no current project. The name is reset on every start, so project
        // "Ward 4" gives "Ward 4 CSV".
        val project = Project.current()!!
        txtExportName.setText("${project.name} CSV")

        negativeButton.setOnClickListener { alertDialog.dismiss() }
        positiveButton.setOnClickListener {
            val layers = ArrayList(layerBoxes.filter { checkbox -> checkbox.isChecked }.map { checkbox -> checkbox.text.toString() })

            // The toast shows only when no layer is ticked and no photos or tracks are stored at
            // all. The photo and track checkboxes are not consulted, so with no layers ticked but
            // one stored photo the export still starts.
            if (layers.count() == 0 && Photo.count() == 0 && Track.count() == 0) {
                Toast.makeText(context, "Nothing to share or export!", Toast.LENGTH_SHORT).show()
            } else {
                if (share) {
                    // Arguments are passed as media files, tracks and photos, then the layer
                    // titles.
                    CsvExportService.startShare(requireActivity(), txtExportName.text.toString(), chkMediaFiles.isChecked, chkTracks.isChecked, chkPhotos.isChecked, layers)
                } else {
                    CsvExportService.startExport(requireActivity(), txtExportName.text.toString(), chkMediaFiles.isChecked, chkTracks.isChecked, chkPhotos.isChecked, layers)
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
     * Ticks and disables every box, so the layer list covers all layers while "All layers" is on.
     */
    fun lockLayerBoxes() {
        for (box in layerBoxes) {
            box.isChecked = true
            box.isEnabled = false
        }
    }

    /**
     * Only re-enables the boxes, which stay ticked from lockLayerBoxes until the user clears them.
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
         * The flag goes into the arguments so that onCreateDialog can restore it after recreation.
         */
        fun newInstance(share: Boolean): CsvExportDialog {
            val dialog = CsvExportDialog()

            val args = Bundle()
            args.putBoolean("share", share)

            dialog.arguments = args

            dialog.share = share

            return dialog
        }
    }
}
