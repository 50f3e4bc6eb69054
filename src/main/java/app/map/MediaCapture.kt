/*
 * Captures photo, video and audio for attribute fields into the photos folder. Photo and video go
 * through the camera app: capture names a new file, remembers the file, fragment and button, and
 * starts the camera with a FileProvider uri. onActivityResult then takes that state, puts the file
 * name in the button's tag, shows a thumbnail and saves the attributes. Audio goes through a
 * recorder dialog that does the same through its listener.
 */
package app.map

import android.app.Activity
import android.content.Intent
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageButton
import androidx.core.content.FileProvider
import app.dialog.AudioRecorderDialog
import app.gnss.recording.AttributeFragment
import app.migration.Project
import app.util.AppDirectories
import np.com.softwel.nwash_cu.MapsActivity
import np.com.softwel.nwash_cu.R
import java.io.File
import java.text.SimpleDateFormat

/**
 * Captures the media of photo, video and audio attributes into the photos folder and hands the
 * file name to the attribute's button.
 */
class MediaCapture(private val activity: MapsActivity) {

    /**
     * Only one capture is tracked at a time, and starting another one replaces these fields.
     */
    private var pendingFile: File? = null
    private var pendingFragment: AttributeFragment? = null
    private var pendingButton: ImageButton? = null

    fun takePhoto(layerId: String, itemId: String, fieldId: String, frag: AttributeFragment, btn: ImageButton) {
        capture(MediaStore.ACTION_IMAGE_CAPTURE, "jpg", REQUEST_PHOTO, frag, btn)
    }

    fun recordVideo(layerId: String, itemId: String, fieldId: String, frag: AttributeFragment, btn: ImageButton) {
        capture(MediaStore.ACTION_VIDEO_CAPTURE, "mp4", REQUEST_VIDEO, frag, btn)
    }

    fun startAudioRecording(frag: AttributeFragment, btn: ImageButton) {
        val dialog = AudioRecorderDialog()
        dialog.setRecordingListener(object : AudioRecorderDialog.RecordingListener {
            override fun onRecordingFinished(fileName: String) {
                // The button's tag holds the recorded file name, which is the value the attribute
                // keeps.
                btn.tag = fileName
                btn.setImageResource(R.drawable.ic_play_arrow_black_48dp)
                frag.saveAttributes(false)
            }
        })
        dialog.show(activity.supportFragmentManager, "")
    }

    private fun capture(action: String, extension: String, requestCode: Int, frag: AttributeFragment, btn: ImageButton) {
        // Only the path is chosen here; the camera app writes the file through the content uri.
        val file = newMediaFile(extension)
        pendingFile = file
        pendingFragment = frag
        pendingButton = btn
        val intent = Intent(action)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri(file))
        // The grant flags let the camera app write to, and read, the content uri of this app's
        // provider.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivityForResult(intent, requestCode)
    }

    private fun fileUri(file: File): Uri =
        FileProvider.getUriForFile(activity, activity.applicationContext.packageName + ".provider", file)

    /**
     * Returns true when the result belonged to a capture started here.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean {
        // Other request codes return false, so the caller can hand them elsewhere.
        if (requestCode != REQUEST_PHOTO && requestCode != REQUEST_VIDEO) return false
        // A photo or video result with no pending state is still reported as handled but changes
        // nothing.
        val file = pendingFile ?: return true
        val frag = pendingFragment ?: return true
        val btn = pendingButton ?: return true
        // The state is cleared before the outcome is checked, so the same file is never applied
        // twice.
        pendingFile = null
        pendingFragment = null
        pendingButton = null
        // A cancelled capture, or one that left no or empty data, deletes the file and leaves the
        // button as it was.
        if (resultCode != Activity.RESULT_OK || !file.exists() || file.length() == 0L) {
            file.delete()
            return true
        }
        btn.tag = file.name
        if (requestCode == REQUEST_PHOTO) {
            try {
                // If decoding the thumbnail fails, the button falls back to loading the image from
                // the file uri.
                btn.setImageBitmap(AttributeFragment.decodeThumbnail(file.absolutePath))
            } catch (ex: Exception) {
                btn.setImageURI(Uri.fromFile(file))
            }
        } else {
            // createVideoThumbnail can return null, and then the button keeps its old image.
            val bitmap = ThumbnailUtils.createVideoThumbnail(file.absolutePath, MediaStore.Images.Thumbnails.MINI_KIND)
            if (bitmap != null) btn.setImageBitmap(bitmap)
        }
        btn.layoutParams = AttributeFragment.getFullWidthParams()
        frag.saveAttributes(false)
        return true
    }

    companion object {
        /**
         * These codes must differ from any other request code the activity handles, such as
         * PhotoLinker's 7103.
         */
        const val REQUEST_PHOTO = 7101
        const val REQUEST_VIDEO = 7102

        // Named like the audio recordings: "<project>_<yyyyMMdd_HHmmssSSS>.<extension>"
        fun newMediaFile(extension: String): File {
            // The timestamp reaches milliseconds; Project.current() must not be null here, or the
            // !! throws.
            val dt = SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(System.currentTimeMillis())
            return File(AppDirectories.photosDirectory, "${Project.current()!!.name}_$dt.$extension")
        }
    }
}
