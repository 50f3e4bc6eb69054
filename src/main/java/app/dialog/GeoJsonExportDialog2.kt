/*
 * Shows an export or share dialog where the user picks feature layers, photos, tracks and media
 * files, then passes the choice to GpkgExportService. onCreateDialog inflates the layout and
 * chooses the title and button labels from shareMode. onStart runs after the dialog is shown; it
 * rebuilds one checkbox per layer, fills in defaults and attaches the button listeners. The
 * positive button then starts a shared or a plain export, or shows a toast and leaves the dialog
 * open when there is nothing to export.
 */
package app.dialog

import android.annotation.SuppressLint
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
import np.com.softwel.nwash_cu.exports.gpkg.GpkgExportService

class GeoJsonExportDialog2 : DialogFragment() {

    /**
     * False means a plain export. onCreateDialog re-reads it from the "share" argument, which
     * overrides any value set through setShareMode.
     */
    private var shareMode: Boolean = false
    @JvmField
    var views: MutableMap<Int, View> = mutableMapOf()
    private val checkBoxes = ArrayList<CheckBox>()

    lateinit var layersLayout: LinearLayout
    lateinit var txtExportName: TextInputEditText
    lateinit var chkAllLayers: CheckBox

    lateinit var chkPhotos: CheckBox
    lateinit var chkTracks: CheckBox
    lateinit var chkMediaFiles: CheckBox

    fun setShareMode(share: Boolean) {
        shareMode = share
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val layout = inflater.inflate(R.layout.dialog_geojson_export, null, false)
          layersLayout = layout.findViewById(R.id.layersLayout)
        txtExportName = layout.findViewById(R.id.txtExportName)

        chkAllLayers = layout.findViewById(R.id.chkAllLayers)
        chkPhotos = layout.findViewById(R.id.chkPhotos)
        chkTracks = layout.findViewById(R.id.chkTracks)
        chkMediaFiles = layout.findViewById(R.id.chkMediaFiles)

        // The framework restores arguments when the fragment is recreated, but a recreated
        // fragment gets a fresh field that is false again, so the argument decides the mode.
        if (arguments != null){
            shareMode = requireArguments().getBoolean("share")
        }

        val builder = AlertDialog.Builder(context)

        builder.setTitle(if (shareMode) R.string.share_geojson else R.string.export_geojson)
        builder.setView(layout)
        // Both listeners are null here because the real positive handler is attached in onStart,
        // where a rejected click can return without the builder's automatic dismiss.
        builder.setPositiveButton(if (shareMode) R.string.share else R.string.export, null)
        builder.setNegativeButton(R.string.cancel, null)

        val dialog = builder.create()


        return dialog
    }

    @SuppressLint("SetTextI18n")
    override fun onStart() {
        super.onStart()

        // getButton returns buttons only after the dialog has been shown, so the buttons are wired
        // here rather than in onCreateDialog.
        val dialog = this.dialog as AlertDialog

        // One checkbox per feature layer is built on every onStart; the previous ones are removed
        // from checkBoxes and the layout first.
        checkBoxes.forEach { layersLayout.removeView(it) }
        checkBoxes.clear()
        FeatureLayer.getAllLayers().forEach {
            val checkBox = CheckBox(activity)
            checkBox.text = it.title
            checkBoxes.add(checkBox)

            layersLayout.addView(checkBox)
        }

        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

        // On the first onStart the change listener below is not attached yet, so checkAllLayers is
        // called directly to tick and lock the new layer boxes.
        chkAllLayers.isChecked = true
        checkAllLayers()
        // The default name is the current project's name plus " GPKG", and Project.current() must
        // not be null here.
        txtExportName.setText("${Project.current()!!.name} GPKG")

        negativeButton.setOnClickListener {
            dialog.dismiss()
        }

        positiveButton.setOnClickListener {
            // Collects the titles of the ticked layer boxes. While "all layers" is on, every box
            // is ticked, so the list holds every layer title.
            val checked = ArrayList(checkBoxes.filter { o -> o.isChecked}.map { it.text.toString() })
            // Rejects only when no layer is ticked and the store holds no photos and no tracks.
            // The include checkboxes are not consulted, and the dialog stays open.
            if(checked.isEmpty() && Photo.count() == 0 && Track.count() == 0)
            {
                Toast.makeText(context, "Nothing to share or export!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val exportName = txtExportName.text.toString()
            val includePhotos = chkPhotos.isChecked
            val includeTracks = chkTracks.isChecked
            val includeMedia = chkMediaFiles.isChecked

            if (shareMode){
                GpkgExportService.startShared(
                    requireActivity(),
                    exportName, includeMedia,
                    includeTracks, includePhotos,
                    exportLinePoints = true, checked)
            } else {
                GpkgExportService.start(requireActivity(),
                    exportName, includeMedia,
                    includeTracks, includePhotos,
                    exportLinePoints = true, checked)
            }

            dialog.dismiss()
        }


        // Turning "all layers" off only re-enables the boxes and leaves them ticked, so the user
        // unticks layers one by one.
        chkAllLayers.setOnCheckedChangeListener { _, isChecked ->
            when(isChecked) {
                true -> {
                    checkAllLayers()
                }

                else -> {
                    enableLayers()
                }
            }
        }
    }

    /**
     * Ticks and disables every layer box so the selection cannot drift from the "all layers"
     * switch.
     */
    fun checkAllLayers() {
        checkBoxes.forEach {
            it.isChecked = true
            it.isEnabled = false
        }
    }

    fun enableLayers() {
        checkBoxes.forEach {
            it.isEnabled = true
        }
    }

    companion object Factory {
        /**
         * Writes share to both the arguments and the field; onCreateDialog reads the argument
         * copy.
         */
        fun newInstance(share: Boolean) : GeoJsonExportDialog2 {
            val f = GeoJsonExportDialog2()

            val args = Bundle()
            args.putBoolean("share", share)
            f.arguments = args

            f.setShareMode(share)

            return f
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    fun clearViews() {
        views.clear()
    }
}
