/*
 * Dialog that adds a location and remarks to an image already in the photos directory, then stores
 * a Photo record and writes GPS EXIF tags into the image file. Before showing, the caller must set
 * fileName and may set a fixed location; with no location the fragment registers with NmeaParser,
 * and each point it receives refreshes the fields and labels on the UI thread. latitude, longitude
 * and elevation start at -1.0, and Save does nothing but show a toast while any of them still
 * holds that value. The Save and Cancel handlers are attached when the dialog shows, every
 * dismissal deletes the image file, and onDestroyView unregisters from NmeaParser.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.DialogFragment
import app.gnss.GnssPoint
import app.gnss.LocationListener
import app.gnss.NmeaParser
import app.photo.Photo
import app.util.AppDirectories
import app.util.UnitFormatter
import app.util.showToastMessage
import geo.LatLng
import java.io.File
import java.io.IOException
import java.util.UUID
import np.com.softwel.nwash_cu.R

class LineItem : DialogFragment(), LocationListener {
    interface OnPhotoSavedListener {
        fun onPhotoSaved(item: Photo)
    }

    /**
     * Assigned in onCreateDialog; bindButtons and both click handlers use it, so they only work
     * after the dialog has been created.
     */
    lateinit var dlg: AlertDialog
    /**
     * Name of the image inside the photos directory, set through setFileName or restored from the
     * saved state.
     */
    private lateinit var fileName: String
    private var lonView: TextView? = null
    private var latView: TextView? = null
    private var remarksInput: EditText? = null
    private var elevationView: TextView? = null
    private var hintView: TextView? = null
    private var photoView: ImageView? = null
    /**
     * startTime, fixTime and fixQuality come from a GNSS point or, for a fixed location, from the
     * clock with quality 0; onSaveClick copies them into the Photo.
     */
    private var startTime: Long = 0
    private var fixTime: Long = 0
    private var fixQuality: Int = 0
    private var photoPreview: ImageView? = null
    private var accuracyView: TextView? = null
    private var listener: OnPhotoSavedListener? = null
    /**
     * Fixed coordinate from setLocation; if it is null when the dialog is created, the fragment
     * listens for GNSS points instead.
     */
    private var location: LatLng? = null

    /** View cache; call [clearViews] from [onDestroyView] to release references. */
    val views: MutableMap<Int, View> = mutableMapOf()
    /**
     * -1.0 means the value has not been recorded yet; onSaveClick checks all three fields against
     * it.
     */
    private var latitude = -1.0
    private var longitude = -1.0
    private var elevation = -1.0
    private val saveClickListener = View.OnClickListener { view -> onSaveClick(view) }
    private val cancelClickListener = View.OnClickListener { view -> onCancelClick(view) }

    /**
     * Runs on every dismissal of the dialog and removes the image file named by fileName.
     */
    private fun deletePhotoOnDismiss(di: DialogInterface) {
        File(AppDirectories.getPhotosDirectory(), fileName).delete()
    }

    private fun onSaveClick(view: View) {
        val context = getContext()

        // For example, before any fix latitude is still -1.0, so only a toast is shown (when a
        // context exists) and nothing is saved; the dialog stays open because the button no longer
        // auto-dismisses.
        if (this.latitude == -1.0 || this.longitude == -1.0 || this.elevation == -1.0) {

            if (context != null) {
                showToastMessage(
                    context,
                    getString(R.string.location_not_recorded)
                )
            }
            return
        }

        val item = Photo(
            UUID = UUID.randomUUID().toString(),
            lat = this.latitude,
            lon = this.longitude,
            elevation = this.elevation,
            remarks = this.remarksInput!!.text.toString(),
            startTime = this.startTime,
            time = this.fixTime,
            fixQuality = this.fixQuality,
            fileName = this.fileName
        )

        // The record is stored before the EXIF step, so it stays saved even if tagging fails.
        item.save()

        // Any IOException from opening or saving the EXIF data is ignored, so the listener call
        // and the dismissal below still run.
        try {
            val exif = ExifInterface(
                File(AppDirectories.getPhotosDirectory(), this.fileName).absolutePath
            )

            exif.setAttribute(
                ExifInterface.TAG_GPS_LATITUDE,
                UnitFormatter.formatExifRational(this.latitude)
            )

            exif.setAttribute(
                ExifInterface.TAG_GPS_LONGITUDE,
                UnitFormatter.formatExifRational(this.longitude)
            )

            // The sign picks the hemisphere reference: a latitude of 27.7 writes N, while 0 or any
            // negative value writes S; the same rule decides E or W below.
            if (this.latitude > 0) {
                exif.setAttribute(
                    ExifInterface.TAG_GPS_LATITUDE_REF,
                    "N"
                )
            } else {
                exif.setAttribute(
                    ExifInterface.TAG_GPS_LATITUDE_REF,
                    "S"
                )
            }

            if (this.longitude > 0) {
                exif.setAttribute(
                    ExifInterface.TAG_GPS_LONGITUDE_REF,
                    "E"
                )
            } else {
                exif.setAttribute(
                    ExifInterface.TAG_GPS_LONGITUDE_REF,
                    "W"
                )
            }

            // Written as the plain decimal text of elevation, so 1340.5 becomes "1340.5".
            exif.setAttribute(
                ExifInterface.TAG_GPS_ALTITUDE,
                "" + this.elevation
            )

            exif.saveAttributes()

        } catch (_: IOException) {
        }

        this.listener?.onPhotoSaved(item)

        dlg.dismiss()
    }

    /**
     * Deletes the file directly, then dismisses; the dismiss listener then deletes the same path
     * again.
     */
    private fun onCancelClick(view: View) {
        File(AppDirectories.getPhotosDirectory(), this.fileName).delete()
        dlg.dismiss()
    }

    /**
     * Copies a GNSS point into the fields that onSaveClick reads and refreshes the labels; because
     * it writes to views, it must run on the main thread.
     */
    private fun updateLocation(point: GnssPoint) {

        this.latitude = point.latitude
        this.longitude = point.longitude
        this.elevation = point.elevation

        this.startTime = point.startTime
        this.fixTime = point.fixTime
        this.fixQuality = point.fixQuality.code

        // With utmOnly set, the first two entries of the result fill the latitude and longitude
        // labels.
        val parts = UnitFormatter.formatLatLon(
            latitude,
            longitude,
            utmOnly = true
        )

        this.latView!!.setText(getString(R.string.latitude_value, parts[0]))
        this.lonView!!.setText(getString(R.string.longitude_value, parts[1]))

        this.elevationView!!.setText(
            getString(
                R.string.elevation_value,
                UnitFormatter.formatLengthWhole(elevation)
            )
        )

        this.accuracyView!!.setText(
            getString(
                R.string.accuracy_value,
                UnitFormatter.formatDistance(point.accuracy)
            )
        )
    }

    /**
     * Replacing the button listeners stops AlertDialog from dismissing on its own, so Save can
     * refuse while keeping the dialog open.
     */
    private fun bindButtons(di: DialogInterface) {
        val okButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE)

        val cancelButton =
            dlg.getButton(DialogInterface.BUTTON_NEGATIVE)

        okButton.setOnClickListener(saveClickListener)
        cancelButton.setOnClickListener(cancelClickListener)

    }

    fun setListener(lis: OnPhotoSavedListener) {
        this.listener = lis
    }

    /**
     * Left empty: this dialog reacts only to point changes.
     */
    override fun onUiRefresh() {

    }

    /**
     * Posts the update to the UI thread; if the fragment has no activity, the point is dropped.
     */
    override fun onPointChanged(point: GnssPoint) {
        val activity = getActivity()

        activity?.runOnUiThread {
            updateLocation(point)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Keeps the fragment instance across configuration changes; onDestroyView clears the
        // dismiss message to match this.
        retainInstance = true

        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_add_photo, null, false)

        this.accuracyView = view.findViewById(R.id.lblAccuracy)
        this.photoPreview = view.findViewById(R.id.img)
        this.photoView = view.findViewById(R.id.img)
        this.hintView = view.findViewById(R.id.textView14)

        this.elevationView = view.findViewById(R.id.lblElv)
        this.remarksInput = view.findViewById(R.id.txtRemarks)
        this.latView = view.findViewById(R.id.lblLat)
        this.lonView = view.findViewById(R.id.lblLon)


        val context = getContext()
        val builder = AlertDialog.Builder(context)

        builder.setTitle("Save Photo")
        builder.setView(view)
        builder.setPositiveButton("Save", null)
        builder.setNegativeButton("Cancel", null)

        // The restore must happen before the image load below reads fileName.
        savedInstanceState?.getString("fileName")?.let { this.fileName = it }

        // fileName must be set through setFileName or restored from the saved state before this
        // lateinit read, or it throws.
        this.photoView!!.setImageURI(
            Uri.parse(File(AppDirectories.getPhotosDirectory(), this.fileName).absolutePath)
        )

        val alertDialog = builder.create()

        dlg = alertDialog

        dlg.setOnShowListener { di -> bindButtons(di) }
        dlg.setOnDismissListener { di -> deletePhotoOnDismiss(di) }

        val pt = this.location

        // A null location means live GNSS: register and wait for onPointChanged. Otherwise the
        // fixed point is used with elevation 0.0, so the -1.0 check passes, and both times are set
        // to now.
        if (pt == null) {
            NmeaParser.addListener(this)
        } else {
            this.latitude = pt.latitude
            this.longitude = pt.longitude
            this.elevation = 0.0

            this.startTime = System.currentTimeMillis()
            this.fixTime = System.currentTimeMillis()
            this.fixQuality = 0

            val parts = UnitFormatter.formatLatLon(
                latitude,
                longitude,
                utmOnly = true
            )

            this.latView!!.setText(getString(R.string.latitude_value, parts[0]))
            this.lonView!!.setText(getString(R.string.longitude_value, parts[1]))

            this.elevationView!!.setText(
                getString(
                    R.string.elevation_value,
                    UnitFormatter.formatLengthWhole(elevation)
                )
            )

            // A fixed point has no accuracy, so that label is hidden.
            this.accuracyView!!.setVisibility(View.GONE)
        }

        return dlg
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved only when set, because reading an uninitialized lateinit throws.
        if (this::fileName.isInitialized) outState.putString("fileName", this.fileName)
    }

    override fun onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the dialog from sending its
        // dismiss callback when the view is torn down.
        if (dialog != null && retainInstance) {
            dialog!!.setDismissMessage(null)
        }

        // Called in both modes, even when the fixed-location branch never registered.
        NmeaParser.removeListener(this)

        super.onDestroyView()
        clearViews()
    }

    override fun onFileReceived(fileName: String, size: Long) {

    }

    /**
     * Read only in onCreateDialog, so it must be set before the dialog is created.
     */
    fun setLocation(pt: LatLng?) {
        this.location = pt
    }

    /**
     * Must be called before the dialog is created unless the name is restored from the saved
     * state.
     */
    fun setFileName(name: String) {
        this.fileName = name
    }

    /** Clears the view cache. */
    fun clearViews() {
        views.clear()
    }
}
