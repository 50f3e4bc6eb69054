/*
 * Records microphone audio into a file in the photos directory, behind a dialog with Record/Stop
 * and Cancel buttons. onCreateDialog prepares a MediaRecorder up front and wires the buttons once
 * the dialog is shown. The first Record press starts the recorder and a one-second timer that
 * writes elapsed time to the status label. The second press stops and releases the recorder,
 * reports the file name to the listener and dismisses. Cancel releases the recorder only while not
 * recording, and the dialog is made non-cancelable once recording starts.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.migration.Project
import app.util.AppDirectories
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Timer
import java.util.TimerTask
import np.com.softwel.nwash_cu.R

class AudioRecorderDialog : DialogFragment() {
    /**
     * Receives only the bare file name, not a path; it is called after the recorder is stopped and
     * released, just before the dialog is dismissed.
     */
    interface RecordingListener {
        fun onRecordingFinished(fileName: String)
    }

    /**
     * Assigned in wireDialogButtons when the dialog is shown; reading it before then throws
     * because it is lateinit.
     */
    lateinit var btnRecord: Button
    lateinit var filename: String
    lateinit var recorder: MediaRecorder
    /**
     * False until the first Record press, then true; while true, Cancel does nothing.
     */
    private var recording: Boolean = false

    private val handler = Handler()
    private var startTime: Long = 0
    /**
     * segmentMillis is the time since startTime, and elapsedMillis is accumulatedMillis plus that
     * segment; both are recomputed on each timer tick.
     */
    var segmentMillis: Long = 0
    var accumulatedMillis: Long = 0
    var elapsedMillis: Long = 0

    /**
     * One Timer per instance; it is cancelled on Stop, so it cannot schedule again afterwards.
     */
    private val timer = Timer()

    private var statusLabel: TextView? = null
    private var listener: RecordingListener? = null

    fun setRecordingListener(lis: RecordingListener) {
        listener = lis
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        /* Inflate the dialog's view and show the help text */
        val layoutInflater = requireActivity().layoutInflater
        val view = layoutInflater.inflate(R.layout.dialog_audio_recorder, null)

        statusLabel = view.findViewById<View>(R.id.lblRecordStatus) as TextView
        statusLabel!!.setText(R.string.record_help)

        val builder = AlertDialog.Builder(requireContext()).apply {
            setView(view)
            setTitle(R.string.sound_recorder)
            setNegativeButton(R.string.cancel, null)
            setPositiveButton(R.string.record, null)
        }

        /*
          Create a media recorder to handle the audio recording.
          Create a path for the file underneath the images directory.
         */
        val dialog = builder.create()
        // If the recorder cannot be prepared, the dialog is dismissed as soon as it is shown.
        try {
           // Throws IOException from prepare(); the catch shows a toast and returns a dialog that
           // closes itself as soon as it appears.
           prepareRecorder()
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(context, "Audio recording not supported on this device.",
                Toast.LENGTH_SHORT).show()
            dialog.setOnShowListener { dismiss() }
            return dialog
        }

        retainInstance = false
        // AlertDialog buttons only exist after show, so they are fetched here; setting our own
        // click listeners keeps a press from closing the dialog automatically.
        dialog.setOnShowListener { wireDialogButtons(dialog, this, it) }

        return dialog
    }

    @Throws(IOException::class)
    private fun prepareRecorder() {
        recorder = MediaRecorder()
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)

        filename = createFileName()
        // setOutputFile(File) exists only from API 26, so older versions pass the absolute path
        // string instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioFile = File(AppDirectories.photosDirectory, filename)
            recorder.setOutputFile(audioFile)
        } else {
            val audioFile = File(AppDirectories.photosDirectory, filename)
            recorder.setOutputFile(audioFile.absolutePath)
        }

        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.prepare()
    }

    private fun createFileName(): String {
        val dt = SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(System.currentTimeMillis())
        // Throws if there is no current project; the name is the project name, an underscore and a
        // timestamp down to milliseconds.
        val projectName = Project.current()!!.name + "_" + dt
        return "$projectName.mp3"
    }

    fun toggleRecording() {
        if (!recording) {
            recorder.start()

            statusLabel!!.setText(R.string.recording)

            // Keeps back and outside taps from closing the dialog while the recorder runs.
            isCancelable = false
            recording = true
            btnRecord.text = "Stop"

            startTime = SystemClock.uptimeMillis()
            // First tick runs at once, then every 1000 ms on the timer thread; the work is posted
            // to the UI thread and skipped if the fragment has no activity.
            timer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    this@AudioRecorderDialog.activity?.runOnUiThread {
                        segmentMillis = SystemClock.uptimeMillis() - startTime
                        elapsedMillis = accumulatedMillis + segmentMillis

                        // For example, elapsedMillis 125400 gives 125 seconds, shown as 2 minutes
                        // and 5 seconds.
                        val seconds = (elapsedMillis / 1000).toInt()
                        val minutes = seconds / 60
                        val remainder = seconds % 60

                        if (context != null && statusLabel != null) {
                            statusLabel!!.text = requireContext().resources.getString(
                                R.string.recording_time,
                                minutes,
                                remainder)
                        }
                    }
                }
            },
            0,
            1000)
        } else {
            // The timer is cancelled first so no tick runs after the recorder is stopped and
            // released.
            timer.cancel()
            recorder.stop()
            recorder.release()

            listener?.onRecordingFinished(filename)
            dismiss()
        }
    }

    companion object {
        private fun wireDialogButtons(dlg: AlertDialog, owner: AudioRecorderDialog, dialog: DialogInterface) {
            val cancelButton = dlg.getButton(DialogInterface.BUTTON_NEGATIVE)
            owner.btnRecord = dlg.getButton(DialogInterface.BUTTON_POSITIVE)
            cancelButton.setOnClickListener { onCancelClick(owner, dlg, it) }
            owner.btnRecord.setOnClickListener { onRecordClick(owner, it) }
        }

        /**
         * The lambda is built and invoked at once, so its body runs on each click; it returns
         * Unit.
         */
        private fun onCancelClick(owner: AudioRecorderDialog, dlg: AlertDialog, view: View) = {
            if (!owner.recording) {
                owner.recorder.release()
                dlg.dismiss()
            }
        }()

        private fun onRecordClick(owner: AudioRecorderDialog, view: View) = {
            owner.toggleRecording()
        }()
    }
}
