/*
 * Collects spreadsheet export options (export name, which feature layers, whether to include
 * photos and tracks, XLS or ODS, and a UTM zone index) and hands them to SpreadsheetExportService
 * to either export or share. onCreateDialog inflates and binds the views and reads the share flag.
 * onStart runs each time the dialog becomes visible: it rebuilds one checkbox per layer, resets
 * the defaults and wires the buttons. The "all layers" checkbox controls the per-layer boxes,
 * forcing them checked and disabled while it is on.
 */
package app.dialog

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.attributes.FeatureLayer
import app.attributes.Track
import app.migration.Project
import app.photo.Photo
import com.google.android.material.textfield.TextInputEditText
import export.spreadsheet.ExportFormat
import np.com.softwel.nwash_cu.R
import np.com.softwel.nwash_cu.exports.spreadsheet.SpreadsheetExportService

/**
 * Dialog for exporting (or sharing) the layers of the current project to
 * XLS or ODS spreadsheets.
 */
class SpreadsheetExportDialog : DialogFragment() {

    /** View used as layers selector. */
    lateinit var layersLayout: LinearLayout

    /** Input for export name. */
    lateinit var txtExportName: TextInputEditText

    /** Include all layers? */
    lateinit var chkAllLayers: CheckBox

    /** Ask to include field photos CB? */
    lateinit var chkPhotos: CheckBox

    /** Ask to include track points CB? */
    lateinit var chkTracks: CheckBox

    /** Ask format? */
    lateinit var rdoXls: RadioButton
    lateinit var odsRadio: RadioButton

    /** UTM zone selector spinner. */
    lateinit var spnUTM: Spinner

    /** True when dialog should share instead of export. */
    private var shareMode = false

    /** List of checkboxes associated with layer names. */
    private val layerCheckBoxes = ArrayList<CheckBox>()

    // -------------------------------------------------------------
    //  Lifecycle methods...
    // -------------------------------------------------------------

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // --- Inflate dialog view -----
        val inflater = requireActivity().layoutInflater
        @SuppressLint("InflateParams")
        val dialogView = inflater.inflate(R.layout.dialog_spreadsheet_export, null, false)

        // --- Initialize views ----
        layersLayout = dialogView.findViewById(R.id.layersLayout)
        txtExportName = dialogView.findViewById(R.id.txtExportName)
        chkAllLayers = dialogView.findViewById(R.id.chkAllLayers)
        chkPhotos = dialogView.findViewById(R.id.chkPhotos)
        chkTracks = dialogView.findViewById(R.id.chkTracks)
        rdoXls = dialogView.findViewById(R.id.rdoXls)
        odsRadio = dialogView.findViewById(R.id.rdoOds)
        spnUTM = dialogView.findViewById(R.id.spnUTM)
        // Each spinner position equals its zone number, because UTM_ZONE_NAMES puts "None" at
        // index 0. For example, picking "Zone 45" yields position 45, which is passed on unchanged
        // to the export service.
        spnUTM.adapter = ArrayAdapter(requireContext(),
            android.R.layout.simple_spinner_dropdown_item, UTM_ZONE_NAMES)

        // --- Get arguments ----
        if (arguments != null) {
            // Reading the flag from the arguments bundle restores share mode when the fragment is
            // recreated. In that case the value set directly by newInstance is lost.
            shareMode = requireArguments().getBoolean(ARG_SHARE_MODE)
        }

        // --- Create dialog builder ----
        val builder = AlertDialog.Builder(context)

        builder.setTitle(if (shareMode) R.string.share_spreadsheet else R.string.export_spreadsheet)
        builder.setView(dialogView)
        // The null listener is replaced in onStart through getButton. A click then runs
        // onExportClicked instead of AlertDialog's automatic dismiss, so the dialog can stay open
        // when there is nothing to export.
        builder.setPositiveButton(if (shareMode) R.string.share else R.string.export, null)
        builder.setNegativeButton(R.string.cancel, null)

        return builder.create()
    }


    override fun onStart() {
        super.onStart()

        // DialogFragment.onStart has already shown the dialog at this point, so getButton below
        // returns the real buttons rather than null.
        val dlg = dialog as AlertDialog

        // Populate layers list
        for (old in layerCheckBoxes) layersLayout.removeView(old)
        layerCheckBoxes.clear()
        for (layer in FeatureLayer.getAllLayers()) {
            // onStart can run again when the fragment restarts. The checkboxes from an earlier pass
            // are removed above, so each pass builds one fresh set.
            val chk = CheckBox(activity).apply { text = layer.title }
            layerCheckBoxes.add(chk)
            layersLayout.addView(chk)
        }

        // --- Add buttons to process input
        val addBtn: Button = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
        val cancelBtn: Button = dlg.getButton(AlertDialog.BUTTON_NEGATIVE)

        // Initialize
        chkAllLayers.isChecked = true
        lockLayerChecks()
        // This requires an open project; the non-null assertion throws if Project.current()
        // returns null.
        txtExportName.setText(Project.current()!!.name)

        // --- Setup event handlers
        cancelBtn.setOnClickListener { dismissDialog(dlg, it) }
        addBtn.setOnClickListener { onExportClicked(this, dlg, it) }
        chkAllLayers.setOnCheckedChangeListener { b, c -> onAllLayersToggled(this, b, c) }
    }

    // -------------------------------------------------------------
    //  Event handlers...
    // -------------------------------------------------------------

    private fun dismissDialog(dialog: AlertDialog, view: View) {
        dialog.dismiss()
    }


    /**
     * The selected layer names are the titles of the checked boxes, in the order the layers were
     * listed. With "all layers" on, every layer is included, because lockLayerChecks keeps them
     * all checked.
     */
    private fun onExportClicked(fragment: SpreadsheetExportDialog, dialog: AlertDialog, view: View) {
        val selectedLayers: ArrayList<String> = ArrayList(fragment.layerCheckBoxes
            .filter { i -> i.isChecked }
            .map { i -> i.text.toString() }
        )

        // Export is refused only when no layer is checked and the project holds no photos and no
        // tracks at all. If any of these is present, it proceeds.
        if (selectedLayers.size == 0 && Photo.count() == 0 && Track.count() == 0) {
            Toast.makeText(fragment.context, "Nothing to export!", Toast.LENGTH_SHORT).show()
        } else {
            // The format depends on rdoXls alone: anything other than XLS being checked produces
            // ODS.
            val format = if (fragment.rdoXls.isChecked) ExportFormat.XLS else ExportFormat.ODS
            if (fragment.shareMode)
                SpreadsheetExportService.startShareExport(
                    fragment.requireActivity(),
                    fragment.txtExportName.text.toString(),
                    fragment.chkTracks.isChecked,
                    fragment.chkPhotos.isChecked,
                    selectedLayers,
                    format,
                    // Current spinner index: 0 = None(NA), 1..60 = Zone 1..60
                    fragment.spnUTM.selectedItemPosition,
                )
            else
                SpreadsheetExportService.startExport(
                    fragment.requireActivity(),
                    fragment.txtExportName.text.toString(),
                    fragment.chkTracks.isChecked,
                    fragment.chkPhotos.isChecked,
                    selectedLayers,
                    format,
                    // Current spinner index: 0 = None(NA), 1..60 = Zone 1..60
                    fragment.spnUTM.selectedItemPosition,
                )

            // The dialog closes only after the service has been started; the refused case above
            // leaves it open.
            dialog.dismiss()
        }
    }


    /**
     * This forwards the "all layers" state. On keeps every layer box checked and locked; off hands
     * control of the boxes back to the user.
     */
    private fun onAllLayersToggled(fragment: SpreadsheetExportDialog, button: CompoundButton, checked: Boolean) {
        if (checked) {
            fragment.lockLayerChecks()
        } else {
            fragment.unlockLayerChecks()
        }
    }

    // -------------------------------------------------------------
    //  Helper methods...
    // -------------------------------------------------------------

    fun lockLayerChecks() {
        // Disabling the boxes keeps the user from unticking a layer while "all layers" is on.
        for (chkBx in layerCheckBoxes) {
            chkBx.isChecked = true
            chkBx.isEnabled = false
        }
    }


    /**
     * This only re-enables the boxes; they stay checked until the user unticks them.
     */
    fun unlockLayerChecks() {
        for (chkBx in layerCheckBoxes) {
            chkBx.isEnabled = true
        }
    }


    /** Cache of view extracted by unique IDs ... */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**  Delete view cache... */
    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * This is called by newInstance so the mode is set before onCreateDialog reads the arguments
     * again.
     */
    fun setShareMode(m: Boolean) {
        shareMode = m
    }

    companion object ExportDialogFactory {
        /**
         * The flag is stored both in the arguments bundle and in the field. The bundle copy is the
         * one that survives fragment recreation.
         */
        fun newInstance(share: Boolean): SpreadsheetExportDialog {
            val f = SpreadsheetExportDialog()

            // Pass arguments ...
            val bundle = Bundle()
            bundle.putBoolean(ARG_SHARE_MODE, share)
            f.arguments = bundle
            f.setShareMode(share)

            return f
        }

        // --- Parameters
        private const val ARG_SHARE_MODE = "share"

        /** Labels for the UTM zone dropdown: position 0 = "None", positions 1..60 = "Zone N". */
        private val UTM_ZONE_NAMES: ArrayList<String> = ArrayList<String>().apply {
            // Index 0 is "None", and the loop then adds 60 labels, so positions 1 to 60 map
            // one-to-one to zones 1 to 60.
            add("None")
            for (i in 1..60) add("Zone $i")
        }
    }
}
