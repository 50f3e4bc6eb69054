/*
 * Fragment with the receiver's SD-card recording controls, which drives the connected GNSS
 * instrument by sending it text commands. When the view is created, it registers with NmeaSource
 * if a receiver is connected. Recording reports then reach onFileReceived, which posts them to the
 * UI thread for updateRecordingUi. Button handlers send REC_ON/REC_OFF and constellation commands,
 * or forward to the listener's primary and secondary actions. The NmeaSource registration made in
 * onViewCreated is undone in onDestroyView.
 */
package app.gnss.recording

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.gnss.GnssPoint
import app.gnss.LocationListener
import app.gnss.NmeaSource
import app.util.UnitFormatter
import app.util.ViewIds
import np.com.softwel.nwash_cu.R
import np.com.softwel.nwash_cu.gps.GnssConnectionService

class GnssRecordingFragment : SidebarFragment(), LocationListener {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_ssage_gnss, container, false)

    override fun onDestroyView() {
        // Unregisters before the view is torn down, so later NmeaSource callbacks no longer reach
        // this fragment.
        NmeaSource.removeListener(this)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The maximize button runs onResetClick, which triggers the listener's secondary action
        // and then refreshes this same button's icon.
        requireView().findViewById<ImageButton>(ViewIds.maximizeButton).setOnClickListener {
            onResetClick(it)
        }
        requireView().findViewById<ImageButton>(ViewIds.maximizeButton).run { updateMaximizeIcon(this) }

        requireView().findViewById<ImageButton>(ViewIds.startButton).setOnClickListener {
            onStartClick(it)
        }

        // recording button starts in the not-recording state
        requireView().findViewById<android.widget.Button>(ViewIds.recordingButton).setText(R.string.start_sd_card_recording)

        // connect to listener if gps receiver connected
        if (GnssConnectionService.isGnssConnected) {
            NmeaSource.addListener(this)
            // Requests the receiver's current recording state right after registering. Without a
            // connected receiver, the listener's primary action runs at once instead.
            GnssConnectionService.instrument!!.commands.sendCommand("REC_STATE")
        } else listener!!.onPrimaryAction()

        // File Recording Button
        val recordingButton = requireView().findViewById<android.widget.Button>(ViewIds.recordingButton)
        recordingButton.setOnClickListener {
            toggleRecording(it)
        }

        // change satellites
        val satellitesButton = requireView().findViewById<android.widget.Button>(ViewIds.satellitesButton)
        satellitesButton.setOnClickListener {
            showSatelliteDialog(it)
        }
    }

    private fun toggleRecording(view: View) {
        // A blank or "OFF" status starts recording. Any other value, including "ERROR" or a file
        // name, sends REC_OFF. This matches the stop label that updateRecordingUi shows for those
        // statuses.
        if (NmeaSource.recStatus.isBlank() || NmeaSource.recStatus == "OFF") {
            GnssConnectionService.instrument!!.commands.sendCommand("REC_ON")
        } else {
            GnssConnectionService.instrument!!.commands.sendCommand("REC_OFF")
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onFileReceived(fileName: String, size: Long) {
        // The update is posted to the UI thread and is dropped if the fragment has no activity. It
        // is also skipped once the view is gone, since updateRecordingUi calls requireView.
        activity?.runOnUiThread{
            // The file name is passed as the status, so the "OFF" and "ERROR" codes and real file
            // names all travel in this one parameter.
            if (view != null) updateRecordingUi(fileName, size)
        }
    }

    private fun showSatelliteDialog(view: View) {
        val items = arrayOf<CharSequence>(getString(R.string.gps_gal_qzs_bds), getString(R.string.gps_gal_qzs_glo))

        val builder = AlertDialog.Builder(requireActivity())
        builder.setItems(items) { dialog, which ->
            selectSatellite(dialog, which)
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    private fun selectSatellite(dialog: DialogInterface, which: Int) {
        // Indices follow the order of the items array in showSatelliteDialog: 0 sends GNSS_BDS and
        // 1 sends GNSS_GLO. Any other index sends nothing.
        when (which) {
            0 -> GnssConnectionService.instrument!!.commands.sendCommand("GNSS_BDS")
            1 -> GnssConnectionService.instrument!!.commands.sendCommand("GNSS_GLO")
        }
    }

    override fun onUiRefresh() {}

    override fun onPointChanged(point: GnssPoint) {}

    private fun onResetClick(view: View) {
        listener?.onSecondaryAction()
        updateMaximizeIcon(requireView().findViewById<ImageButton>(ViewIds.maximizeButton))
    }


    private fun onStartClick(view: View) {
        listener!!.onPrimaryAction()
    }

    private fun updateRecordingUi(recStatus: String, recFreeMem: Long) {
        val recordingTextView = requireView().findViewById<TextView>(ViewIds.recordingStatusText)
        val recordingButton = requireView().findViewById<android.widget.Button>(ViewIds.recordingButton)

        if (recStatus == "OFF") {
            recordingTextView.text = getString(R.string.not_recording_sd_card)
            recordingButton.setText(R.string.start_sd_card_recording)
        } else if (recStatus == "ERROR") {
            recordingTextView.text = getString(R.string.file_recording_error)
            recordingButton.setText(R.string.stop_sd_card_recording)
        } else {
            // Every slash is removed, so a status of "/REC/LOG1" is shown as "RECLOG1", followed
            // by the size as formatted by UnitFormatter.
            val fileName = recStatus.replace("/", "")
            val fileSizeFormatted = UnitFormatter.formatFileSize(recFreeMem)
            recordingTextView.text = "Recording: $fileName ($fileSizeFormatted)"
            recordingButton.setText(R.string.stop_sd_card_recording)
        }
    }
}
