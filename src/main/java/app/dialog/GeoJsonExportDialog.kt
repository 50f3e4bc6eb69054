/*
 * Collects GeoJSON export options from the user (a file name, which feature layers to include, and
 * whether to include photos, tracks and media files), then passes them to GeoJsonExportService to
 * export or share. The factory stores the share flag in the fragment arguments. onCreateDialog
 * inflates the views and builds the AlertDialog. onStart runs after super.onStart(), when the
 * shown dialog can return its buttons; it rebuilds the layer checkboxes and wires the listeners.
 */
package app.dialog

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.attributes.FeatureLayer
import app.attributes.Track
import app.migration.Project
import app.photo.Photo
import com.google.android.material.textfield.TextInputEditText
import np.com.softwel.nwash_cu.R
import np.com.softwel.nwash_cu.exports.geojson.GeoJsonExportService

/**
 * used to help format the export prior to doing the export
 */
class GeoJsonExportDialog : DialogFragment() {
    /**
     * Chooses between share and export for the title, the button label and the service call.
     */
    var share = false

    lateinit var layersLayout: LinearLayout

    lateinit var txtExportName: TextInputEditText

    lateinit var chkPhotos: CheckBox

    lateinit var chkTracks: CheckBox

    lateinit var chkMediaFiles: CheckBox

    lateinit var chkAllLayers: CheckBox

    /**
     * One box per layer from FeatureLayer.getAllLayers(), rebuilt on every onStart. Each box's
     * text is the layer title that gets sent to the service.
     */
    private val layerBoxes: MutableList<CheckBox> = mutableListOf()

    companion object Factory {
        fun newInstance(share: Boolean): GeoJsonExportDialog {
            return GeoJsonExportDialog().apply {
                arguments = Bundle().apply {
                    // Kept in the arguments so the flag survives fragment recreation, which would
                    // reset the field to false. onCreateDialog reads it back from there.
                    putBoolean("share", share)
                }
                this.share = share
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater

        // Inflated with no parent because setView places the view inside the AlertDialog's own
        // container.
        @SuppressLint("InflateParams")
        val dialogContents = inflater.inflate(R.layout.dialog_geojson_export, null, false) as View

        layersLayout = dialogContents.findViewById(R.id.layersLayout)
        txtExportName = dialogContents.findViewById(R.id.txtExportName)
        chkAllLayers = dialogContents.findViewById(R.id.chkAllLayers)
        chkPhotos = dialogContents.findViewById(R.id.chkPhotos)
        chkTracks = dialogContents.findViewById(R.id.chkTracks)
        chkMediaFiles = dialogContents.findViewById(R.id.chkMediaFiles)

        if (arguments != null) {
            share = requireArguments().getBoolean("share")
        }

        val dlg = AlertDialog.Builder(context)

        dlg.setTitle(when (share) {
            true -> R.string.share_geojson
            false -> R.string.export_geojson
        })

        dlg.setView(dialogContents)

        dlg.setPositiveButton(when (share) {
            true -> R.string.share
            false -> R.string.export
        }, null)

        dlg.setNegativeButton(R.string.cancel, null)

        return dlg.create()
    }

    override fun onStart() {
        super.onStart()

        val dialog = dialog as AlertDialog

        // Removes the boxes from any earlier onStart first, so the layer list is not duplicated
        // each time the dialog restarts.
        layerBoxes.forEach { layersLayout.removeView(it) }
        layerBoxes.clear()
        FeatureLayer.getAllLayers().forEach {
            CheckBox(activity).apply {
                text = it.title
                layerBoxes.add(this)
                layersLayout.addView(this)
            }
        }

        val exportOrShareButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE) as Button
        val cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE) as Button

        // Every onStart resets the dialog to all layers checked and locked, so any earlier manual
        // selection is lost.
        chkAllLayers.isChecked = true
        lockLayerBoxes()

        // Requires a current project, otherwise !! throws. For example, a project named "Ward 5"
        // gives "Ward 5 GeoJSON".
        txtExportName.setText("${Project.current()!!.name} GeoJSON")

        cancelButton.setOnClickListener { dlg -> dismissDialog(dialog, dlg) }
        // Replacing the button's click listener skips AlertDialog's automatic dismiss, so the
        // dialog stays open when exportOrShare returns early.
        exportOrShareButton.setOnClickListener { dlg -> exportOrShare(dialog, dlg) }
        chkAllLayers.setOnCheckedChangeListener { buttonView, isChecked -> onChkAllLayersChanged(buttonView, isChecked) }
    }

    private fun exportOrShare(dialog: AlertDialog, dlg: View) {
        // With all layers locked, every layer title is included.
        val layersToExport = ArrayList(layerBoxes.filter { l -> l.isChecked }.map { l -> l.text.toString() })

        // Photo.count() and Track.count() are checked whatever the boxes say. For example, with no
        // layers checked, 3 photos and chkPhotos unchecked, the export still proceeds.
        if (layersToExport.isEmpty() && Photo.count() == 0 && Track.count() == 0) {
            Toast.makeText(context, "Nothing to share or export!", Toast.LENGTH_SHORT).show()
            return
        }

        val activity = requireActivity()

        if (share)
            GeoJsonExportService.startShare(activity,  txtExportName.text.toString(), chkMediaFiles.isChecked, chkTracks.isChecked, chkPhotos.isChecked, layersToExport)
        else
            GeoJsonExportService.startExport(activity, txtExportName.text.toString(), chkMediaFiles.isChecked, chkTracks.isChecked, chkPhotos.isChecked, layersToExport)

        dialog.dismiss()
    }

    private fun onChkAllLayersChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Locking checks every box again. Unlocking only re-enables the boxes, so they stay
        // checked until the user clears them.
        when (isChecked) {
            true -> lockLayerBoxes()
            false -> unlockLayerBoxes()
        }
    }

    private fun dismissDialog(dialog: AlertDialog, dlg: View?) {
        dialog.dismiss()
    }

    fun lockLayerBoxes() {
        layerBoxes.forEach {
            it.isChecked = true
            // Disabled so a box cannot be unchecked while "all layers" is on.
            it.isEnabled = false
        }
    }

    fun unlockLayerBoxes() {
        layerBoxes.forEach {
            it.isEnabled = true
        }
    }
}
