package app.map

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import androidx.core.content.FileProvider
import app.dialog.LineItem
import app.photo.Photo
import app.util.mapSession
import geo.LatLng
import np.com.softwel.nwash_cu.MapsActivity
import java.io.File

/**
 * Takes a photo for a point picked on the map, or with none for the live GNSS fix, and saves it
 * there through the "Save Photo" dialog.
 */
class PhotoLinker(private val activity: MapsActivity) {

    private var location: LatLng? = null
    private var pendingFile: File? = null

    fun attachAt(pt: LatLng?) {
        // The file is chosen before the camera starts, so the camera writes straight into the
        // photos folder.
        val file = MediaCapture.newMediaFile("jpg")
        location = pt
        pendingFile = file
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(activity, activity.applicationContext.packageName + ".provider", file)
        )
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivityForResult(intent, REQUEST_PHOTO_LINK)
    }

    /**
     * Returns true when the result belonged to a photo started here.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean {
        if (requestCode != REQUEST_PHOTO_LINK) return false
        // The request code is still consumed when the pending state is gone.
        val file = pendingFile ?: return true
        val pt = location
        // Cleared before the result is checked, so a cancelled photo leaves nothing pending.
        pendingFile = null
        location = null
        if (resultCode != Activity.RESULT_OK || !file.exists() || file.length() == 0L) {
            file.delete()
            return true
        }
        val dialog = LineItem()
        dialog.setLocation(pt)
        dialog.setFileName(file.name)
        dialog.setListener(object : LineItem.OnPhotoSavedListener {
            override fun onPhotoSaved(item: Photo) {
                // No marker is added when there is no map session.
                mapSession?.addPhotoMarker(item)
            }
        })
        dialog.show(activity.supportFragmentManager, "")
        return true
    }

    companion object {
        /**
         * Distinct from MediaCapture's codes so both can be dispatched from one onActivityResult.
         */
        const val REQUEST_PHOTO_LINK = 7103
    }
}
