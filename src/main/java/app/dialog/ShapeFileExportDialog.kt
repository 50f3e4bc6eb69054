/*
 * A DialogFragment that collects shapefile export options and hands them to
 * ShapeFileExportService, either to export or to export and share, depending on the share flag.
 * onCreateDialog inflates the view and builds the dialog with null button listeners. onStart then
 * rebuilds one checkbox per feature layer, resets the defaults and attaches the real handlers, so
 * export runs only through exportSelected. The "all layers" checkbox locks every layer checkbox
 * checked and disabled, and clearing it only re-enables them.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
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
import np.com.softwel.nwash_cu.exports.shapefile.ShapeFileExportService

/**
 * A dialog for exporting a shape file
 */
class ShapeFileExportDialog : DialogFragment() {
    /**
     * Container that receives the per-layer checkboxes built in onStart.
     */
    lateinit var layersLayout: LinearLayout
    lateinit var txtExportName: TextInputEditText
    lateinit var chkAllLayers: CheckBox
    lateinit var chk3D: CheckBox
    lateinit var chk2D: CheckBox
    lateinit var chkMediaFiles: CheckBox
    lateinit var chkPhotos: CheckBox
    lateinit var chkTracks: CheckBox

    /**
     * Chooses the share or export title, button label and service call. newInstance sets it and
     * also stores it in the arguments, and onCreateDialog reads it back so the value survives
     * recreation of the fragment.
     */
    var share = false

    /**
     * One checkbox per layer from FeatureLayer.getAllLayers(); each box's text, the layer title,
     * is what exportSelected sends as the layer name.
     */
    private val checkBoxes = arrayListOf<CheckBox>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlgView = requireActivity()
            .layoutInflater
            .inflate(R.layout.dialog_shape_file_export, null, false)

        layersLayout = dlgView.findViewById(R.id.layersLayout)
        txtExportName = dlgView.findViewById(R.id.txtExportName)
        chkAllLayers = dlgView.findViewById(R.id.chkAllLayers)
        chk3D = dlgView.findViewById(R.id.chk3D)
        chk2D = dlgView.findViewById(R.id.chk2D)
        chkMediaFiles = dlgView.findViewById(R.id.chkMediaFiles)
        chkPhotos = dlgView.findViewById(R.id.chkPhotos)
        chkTracks = dlgView.findViewById(R.id.chkTracks)

        if (arguments != null) {
            share = requireArguments().getBoolean("share")
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle(if (share) R.string.share_shapefiles else R.string.export_shapefiles)
        builder.setView(dlgView)
        // Null listeners here; onStart replaces them with real handlers, so an empty selection
        // leaves the dialog open instead of closing it.
        builder.setPositiveButton(if (share) R.string.share else R.string.export, null)
        builder.setNegativeButton(R.string.cancel, null)
        return builder.create()
    }

    /**
     * The dialog exists and is shown by this point, so getButton returns the buttons.
     */
    override fun onStart() {

        super.onStart()
        val dialog = dialog as AlertDialog
        val layers = FeatureLayer.getAllLayers()
        // onStart can run more than once, for example after returning from another screen, so
        // checkboxes from an earlier run are removed before one is added for every layer.
        checkBoxes.forEach { layersLayout.removeView(it) }
        checkBoxes.clear()
        layers.forEach { lyr ->
            val chk = CheckBox(activity)
            chk.text = lyr.title
            checkBoxes.add(chk)
            layersLayout.addView(chk)
        }

        val btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val btnCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

        // Every onStart resets the form: "All layers" is checked, every layer box is locked
        // checked, and the export name is rewritten.
        chkAllLayers.isChecked = true
        lockLayerChecks()
        // For a current project named "Survey" the default becomes "Survey Shapefiles"; the !!
        // throws if there is no current project.
        txtExportName.setText(Project.currentProject()!!.name + " Shapefiles")
        btnCancel.setOnClickListener { view -> dismissDialog(dialog, view) }
        btnOk.setOnClickListener { view -> exportSelected(dialog, view) }
        chkAllLayers.setOnCheckedChangeListener { view, checkState ->
            onAllLayersToggled(
                view,
                checkState
            )
        }
    }


    private fun dismissDialog(dlg: AlertDialog, view: View) {
        dlg.dismiss()
    }


    private fun exportSelected(dlg: AlertDialog, view: View) {
        // With boxes titled "Roads" (checked) and "Wells" (unchecked), this yields ["Roads"].
        val layerNames = ArrayList(checkBoxes.filter { it.isChecked }.map { it.text.toString() })
        // Blocked only when no layer is checked and the project has no photos and no tracks; the
        // photo and track checkboxes are not part of this test.
        if (layerNames.isEmpty() && Photo.count() == 0 && Track.count() == 0) {
            Toast.makeText(context, "Nothing to share or export!", Toast.LENGTH_SHORT).show()
            return
        } else {
            if (share) {
                ShapeFileExportService.startExportAndShare(
                    requireActivity(),
                    txtExportName.text.toString(),
                    chkPhotos.isChecked,
                    chkTracks.isChecked,
                    chkMediaFiles.isChecked,
                    chk2D.isChecked,
                    chk3D.isChecked,
                    layerNames
                )
            } else {
                ShapeFileExportService.startExport(
                    requireActivity(),
                    txtExportName.text.toString(),
                    chkPhotos.isChecked,
                    chkTracks.isChecked,
                    chkMediaFiles.isChecked,
                    chk2D.isChecked,
                    chk3D.isChecked,
                    layerNames
                )
            }
            // Dismissal happens only after a service call has started; the empty case returns
            // above and keeps the dialog open.
            dlg.dismiss()
        }
    }


    /**
     * Checking locks every layer on; unchecking just enables the boxes, which stay checked until
     * the user clears them.
     */
    private fun onAllLayersToggled(view: CompoundButton, checkState: Boolean) {
        if (checkState)
            lockLayerChecks()
        else
            unlockLayerChecks()
    }

    fun lockLayerChecks() {
        checkBoxes.forEach {
            it.isChecked = true
            it.isEnabled = false
        }
    }

    /**
     * Leaves each box's checked state as it is.
     */
    fun unlockLayerChecks() {
        checkBoxes.forEach {
            it.isEnabled = true
        }
    }

    companion object {
        /**
         * Builds the dialog with its share mode both in the arguments bundle, for recreation, and
         * in the field, for immediate use.
         */
        fun newInstance(share: Boolean): ShapeFileExportDialog {
            val frag = ShapeFileExportDialog()
            val args = Bundle()
            args.putBoolean("share", share)
            frag.arguments = args
            frag.share = share
            return frag
        }
    }
}
