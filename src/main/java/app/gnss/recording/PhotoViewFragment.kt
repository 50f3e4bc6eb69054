/*
 * Shows one recorded photo in the sidebar with its position, elevation, time and remarks, and lets
 * the user open it in an external viewer, edit its remarks or delete it. newInstance stores a
 * marker tag in the arguments, and onViewCreated reads it back before anything else. That order
 * matters because every use of photoItem derives the photo's UUID from the tag and looks the photo
 * up again on each access. Button handlers either refresh the details in place or pass control
 * back to the activity through the listener's primary action.
 */
package app.gnss.recording

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import app.dialog.TextInputDialog
import app.photo.Photo
import app.util.AppDirectories
import app.util.UnitFormatter
import app.util.ViewIds
import app.util.mapSession
import app.util.showFragmentToast
import java.io.File
import np.com.softwel.nwash_cu.R

class PhotoViewFragment : SidebarFragment() {

    /**
     * Set in onViewCreated from the "tag" argument. Reading photoItem before that throws, because
     * the property is still uninitialized.
     */
    private lateinit var markerTag: String
    val photoViewCache: MutableMap<Int, View> = mutableMapOf()

    companion object {
        fun newInstance(tag: String): PhotoViewFragment {
            val fragment = PhotoViewFragment()
            val bundle = Bundle()
            bundle.putString("tag", tag)
            fragment.arguments = bundle
            return fragment
        }
    }

    private val photoItem: Photo
        get() {
            // The UUID is the second field of the tag, so a tag like "photo||abc" yields "abc". A
            // tag without the separator throws on the index, and an unknown UUID throws on the
            // non-null assertion.
            val id = markerTag.split("||")[1]
            return Photo.findByUuid(id)!!
        }

    private fun onMaximizeClicked(v: View) {
        listener?.onSecondaryAction()
        updateMaximizeIcon((solidView(ViewIds.btnMaximize) as ImageButton?)!!)
    }

    private fun onBackClicked(v: View) {
        listener!!.onPrimaryAction()
    }

    private fun onDeleteClicked(v: View) {
        AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete_photo)
                .setMessage(R.string.delete_photo_msg)
                .setIcon(R.drawable.ic_warning_black_36dp)
                .setPositiveButton(R.string.yes) {
                    dialog, which -> deletePhoto(dialog, which)
                }
                .setNegativeButton(R.string.no, null)
                .show()
    }

    private fun deletePhoto(dialog: DialogInterface, which: Int) {
        // The marker is removed and the record is deleted before leaving the panel. photoItem is
        // not read after delete(), since every read repeats the lookup.
        mapSession?.removePhotoMarker(photoItem)
        photoItem.delete()
        showFragmentToast(this, R.string.photo_deleted)
        listener!!.onPrimaryAction()
    }

    private fun onShareClicked(v: View) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        // The authority is the package name plus ".provider", which has to match a FileProvider
        // declared by the app for the content URI to be created. The read-permission flag lets the
        // receiving viewer open that URI.
        val uri = FileProvider.getUriForFile(requireActivity(), requireActivity().applicationContext.packageName + ".provider", File(AppDirectories.photosDirectory, photoItem.fileName))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uri, "image/*")
        startActivity(intent)
    }

    private fun onEditRemarksClicked(v: View) {

        val titleText = getString(R.string.edit_remarks)
        val yesText = getString(R.string.save)
        val noText = getString(R.string.cancel)

        val remarks = photoItem.remarks
        val dlg = TextInputDialog.factory.create(
            titleText, "", "",
            yesText, noText, true,
            true, remarks)
        // On save, the entered text replaces the remarks, the photo is saved and the details panel
        // is rebuilt to show it. The validator always returns true.
        dlg.setPositiveValidator(validator = { text: String ->
            val item = photoItem
            item.remarks = text
            item.save()
            refreshDetails()
            true
        })
        dlg.show(
            parentFragmentManager, "")
    }

    private fun refreshDetails() {
        // show the photo
        (solidView(ViewIds.imgPhoto) as ImageView?)!!.let {
            // The image is loaded from the photo's file in the photos directory, with its absolute
            // path passed as the URI.
            val uri = File(AppDirectories.photosDirectory, photoItem.fileName)
            it.setImageURI(Uri.parse(uri.absolutePath))
        }

        val adjustBounds = (solidView(ViewIds.imgPhoto) as ImageView?)!!
        adjustBounds.adjustViewBounds = true

        val latlon = UnitFormatter.formatLatLon(photoItem.latitude, photoItem.longitude, false)
        // Builds one text block: latitude and longitude from formatLatLon's two-element result,
        // then elevation and time, each ending in a newline. Remarks follow after a blank line
        // only when they are not empty.
        var metadata: String = getString(R.string.latitude_value, latlon[0]) + "\n"
        metadata += getString(R.string.longitude_value, latlon[1]) + "\n"
        metadata += getString(R.string.elevation_value, UnitFormatter.formatLengthWhole(photoItem.elevation)) + "\n"
        metadata += "Time: " + UnitFormatter.formatDateTime(photoItem.time) + "\n"

        if (photoItem.remarks.isNotEmpty()) {
            metadata += "\n " + getString(R.string.remarks) + ": \n"
            metadata += """${photoItem.remarks}
"""
        }
        (solidView(ViewIds.txtPhotoDetails) as TextView?)?.text = metadata
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_photo_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This must run before refreshDetails and the click handlers, which all depend on
        // markerTag.
        markerTag = arguments?.getString("tag")!!

        (solidView(ViewIds.btnMaximize) as ImageButton?)!!.setOnClickListener { v: View -> this.onMaximizeClicked(v) }

        updateMaximizeIcon((solidView(ViewIds.btnMaximize) as ImageButton?)!!)

        refreshDetails()

        // back
        (solidView(ViewIds.btnClose) as ImageButton?)!!.setOnClickListener { v -> onBackClicked(v) }
        // delete
        (solidView(ViewIds.btnDelete) as ImageButton?)!!.setOnClickListener { v -> onDeleteClicked(v) }
        // open in an external viewer
        (solidView(ViewIds.imgPhoto) as ImageView?)!!.setOnClickListener { v -> onShareClicked(v) }
        // edit remarks
        (solidView(ViewIds.btnEditRemarks) as ImageButton).setOnClickListener { v -> onEditRemarksClicked(v) }
    }

    // Clears the cached view lookups
    override fun clearViews() {
        photoViewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews() // Clear the cached views
    }

    // Looks up a view by id, caching the result
    fun solidView(id: Int): View? {
        var cached = photoViewCache[id]
        if (cached == null) {
            cached = view?.findViewById(id)
            if (cached != null) {
                photoViewCache[id] = cached
            }
        }
        return cached
    }
}
