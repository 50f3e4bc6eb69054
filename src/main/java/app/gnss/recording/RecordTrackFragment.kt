/*
 * Drives a sidebar panel that starts, pauses, resumes and ends GPS track recording, keeping its
 * widgets in step with state held on the TrackRecorderService object. The view is wired in
 * onViewCreated: controls write straight into that shared state, and the service's pointListener
 * pushes point counts and accuracy back into the labels. startRecording saves a new Track and
 * starts the service before switching to showRecordingUi. stopRecording deletes tracks of one
 * point or fewer, stops the service and returns to resetUi. Both UI methods and
 * updateRecordingLabels require an attached view, and the recording path requires
 * TrackRecorderService.track to be non-null.
 */
package app.gnss.recording

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import app.attributes.Track
import app.codec.ColorPickerDialog
import app.gnss.GnssPoint
import app.util.UnitFormatter
import app.util.ViewIds
import app.util.getMapSession

import export.visitor.LayerVisitor

import java.util.UUID

import kotlin.math.max

import np.com.softwel.nwash_cu.MapsActivity
import np.com.softwel.nwash_cu.R
import np.com.softwel.nwash_cu.tracking.TrackRecorderService

class RecordTrackFragment : SidebarFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated without attaching, so every widget lookup below goes through
        // requireView() and fails if the view is gone.
        return inflater.inflate(R.layout.fragment_record_track, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // 1️⃣ Sidebar header actions
        requireView().findViewById<ImageButton>(ViewIds.btnPrimaryAction).setOnClickListener {
            // Both header actions go to the host listener, if one is set; when it is null the
            // clicks do nothing.
            listener?.onPrimaryAction()
        }
        requireView().findViewById<ImageButton>(ViewIds.btnMaximize).setOnClickListener {
            listener?.onSecondaryAction()
            // The icon is refreshed after the secondary action so it reflects the state that
            // action has just set.
            updateMaximizeIcon(requireView().findViewById(ViewIds.btnMaximize))
        }

        // 3️⃣ Move map checkbox
        requireView().findViewById<CheckBox>(ViewIds.chkMoveMap).also {
            // The checkbox starts from the shared flag and writes straight back to it, so the
            // setting outlives this fragment.
            it.isChecked = TrackRecorderService.isMoveMap
            it.setOnCheckedChangeListener { _, checked ->
                TrackRecorderService.isMoveMap = checked
            }
        }

        // 4️⃣ Pause/Resume event
        requireView().findViewById<ImageButton>(ViewIds.btnPause).setOnClickListener {
               // Toggles the shared pause flag. The button shows a pause icon while recording runs
               // and a play icon while paused, and the status label switches between the recording
               // and paused strings with the current point count.
               if (TrackRecorderService.isPaused) {
                   // resume
                   TrackRecorderService.isPaused = false
                   // The button is only made visible by showRecordingUi, so track is expected to
                   // be non-null here; the !! below throws otherwise.
                   val drawable = ContextCompat.getDrawable(
                       getRequiredContext(), R.drawable.ic_pause_black_36dp)
                   requireView().findViewById<ImageButton>(ViewIds.btnPause).setImageDrawable(drawable)
                   val level = requireView().findViewById<TextView>(ViewIds.txtRecordingStatus)
                   level?.let {
                       val resources = resources
                       it.text = resources.getString(R.string.recording_placeholder,
                           TrackRecorderService.track!!.countPoints()
                       )
                   }
               } else {
                   // pause
                   TrackRecorderService.isPaused = true
                   val drawable = ContextCompat.getDrawable(
                       getRequiredContext(), R.drawable.ic_play_arrow_black_36dp)
                   requireView().findViewById<ImageButton>(ViewIds.btnPause).setImageDrawable(drawable)
                   val level = requireView().findViewById<TextView>(ViewIds.txtRecordingStatus)
                   level?.let {
                       val resources = resources
                       it.text = resources.getString(R.string.paused_placeholder,
                           TrackRecorderService.track!!.countPoints()
                       )
                   }
               }
           }

        // Color picker
        requireView().findViewById<ImageButton>(ViewIds.btnTrackColor)
            .setBackgroundColor(TrackRecorderService.color)

        requireView().findViewById<ImageButton>(ViewIds.btnTrackColor).setOnClickListener {
            // The dialog opens on the current shared color, and its callback both stores the pick
            // and repaints the button.
            ColorPickerDialog(requireContext(), TrackRecorderService.color) { c ->
                TrackRecorderService.color = c
                requireView().findViewById<ImageButton>(ViewIds.btnTrackColor).setBackgroundColor(c)
            }.show()
        }

        // Recording progress listener
            TrackRecorderService.pointListener = object : LayerVisitor {
                // Receives point-count updates and repaints the labels on the UI thread of the
                // MapsActivity held by the map session; if there is no session or activity, the
                // update is dropped.
                override fun visitCount(level: Int) {
                    val activity = getMapSession()?.activityRef?.get() as? MapsActivity
                    activity?.runOnUiThread { updateRecordingLabels() }
                }

                override fun visitLocation(loc: GnssPoint) {
                    // The view is looked up without requireView, so an accuracy update that
                    // arrives after the view is destroyed is ignored.
                    val accuracy = this@RecordTrackFragment.view?.findViewById<TextView>(ViewIds.txtCurrentAccuracy)
                    accuracy?.text =
                        (getString(R.string.accuracy) + UnitFormatter.formatLengthWhole(loc.accuracy))
                }

                // Nothing to do when the visitor signals its end.
                override fun visitEnd() {}
            }
        // Record/Cancel Event
        if (TrackRecorderService.isRecording &&
            TrackRecorderService.track != null) {
            // A recording that is already running, for example after the fragment is recreated, is
            // restored only when a track also exists; otherwise the idle layout is shown.
            showRecordingUi()
        }else{
            resetUi()
        }

        // One button serves as both start and stop, chosen by the shared isRecording flag.
        requireView().findViewById<ImageButton>(ViewIds.btnRecord).setOnClickListener {
            val trackRecorderService = TrackRecorderService
            if (!trackRecorderService.isRecording) {
                // start
                val name = requireView().findViewById<EditText>(ViewIds.edtTrackName).text.toString()
                // An empty name blocks the start; a name that is only whitespace still passes this
                // check.
                if (name == "") {
                    Toast.makeText(getRequiredContext(), "Enter a name", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // Names must be unique among saved tracks, so a duplicate is rejected before
                // anything is created.
                if (Track.findByName(name) != null) {
                    Toast.makeText(
                        getRequiredContext(),
                        "Track with name \"$name\" already exists.",
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }

                startRecording()
            } else {
                // complete
                stopRecording()
            }
        }

        // The accuracy bar is wired to maxDistanceListener, which writes minAccuracy.
        requireView().findViewById<SeekBar>(ViewIds.seekMinDistance).setOnSeekBarChangeListener(minDistanceListener)
        requireView().findViewById<SeekBar>(ViewIds.seekInterval).setOnSeekBarChangeListener(intervalListener)
        requireView().findViewById<SeekBar>(ViewIds.seekAccuracy).setOnSeekBarChangeListener(maxDistanceListener)

        // Set initial UI
        val accuracy = TrackRecorderService.minAccuracy
        // Progress is 101 minus the accuracy in meters, clamped at 0. For example, 20 m gives
        // progress 81, and Int.MAX_VALUE (no limit) gives a large negative number, so it is
        // clamped to 0. Setting the progress also fires the listener, which stores 101 - 81 = 20
        // back unchanged.
        requireView().findViewById<SeekBar>(ViewIds.seekAccuracy)
            .setProgress(max(101 - accuracy, 0))
        // Progress 0 means no accuracy limit, which is shown as infinity.
        if (requireView().findViewById<SeekBar>(ViewIds.seekAccuracy)
                .progress == 0
        )
            requireView().findViewById<TextView>(ViewIds.txtAccuracyLimit)
                ?.let { it.text = "∞" }
        else requireView().findViewById<TextView>(ViewIds.txtAccuracyLimit)
            ?.let { it.text = "${accuracy}m" }

        // The interval is stored in milliseconds, and the bar index is derived from it with
        // millisToIndex.
        requireView().findViewById<SeekBar>(ViewIds.seekInterval)
            .setProgress(TrackRecorderService.minTime.millisToIndex())
        requireView().findViewById<TextView>(ViewIds.txtInterval)
            ?.let { it.text = "${(TrackRecorderService.minTime.toDouble() / 1000)}s" }
        requireView().findViewById<SeekBar>(ViewIds.seekMinDistance)
            .setProgress(TrackRecorderService.minDist)
        requireView().findViewById<TextView>(ViewIds.txtMinDistance)
            ?.let { it.text = "${requireView().findViewById<SeekBar>(ViewIds.seekMinDistance).progress}m" }

        // Picks the first free default name: with "Track 1" and "Track 2" already saved, the loop
        // stops at num = 3.
        var num = 1
        val allTracksName = Track.loadAll().map { it.name }
        while (allTracksName.contains("Track $num")) num++
        requireView().findViewById<EditText>(ViewIds.edtTrackName).setText("Track $num")

    }

    /**
     * Writes on every change, including calls to setProgress from code. The mapping round-trips,
     * so restoring a value does not change it.
     */
    private val maxDistanceListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // 101 - progress turns the bar into meters: progress 1 gives 100 m, and progress 100
            // gives 1 m.
            val distance = 101 - progress
            if (progress == 0) {
                // Int.MAX_VALUE stands for no limit, and showRecordingUi tests for exactly this
                // value.
                TrackRecorderService.minAccuracy = Int.MAX_VALUE
                view?.findViewById<TextView>(ViewIds.txtAccuracyLimit)
                    ?.let { it.text = "∞" }
            } else {
                TrackRecorderService.minAccuracy = distance
                view?.findViewById<TextView>(ViewIds.txtAccuracyLimit)
                    ?.let { it.text = "${distance}m" }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    /**
     * Progress is taken directly as meters.
     */
    private val minDistanceListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Only user drags are stored, so setProgress calls from code update the label without
            // rewriting the shared value.
            if (fromUser) TrackRecorderService.minDist = progress
            view?.findViewById<TextView>(ViewIds.txtMinDistance)?.let {
                it.text = "${progress}m"
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    /**
     * Maps the bar index to milliseconds through ordinalToTime, and stores the result only for
     * user drags.
     */
    private val intervalListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            val position = progress.ordinalToTime()
            if (fromUser) TrackRecorderService.minTime = position
            view?.findViewById<TextView>(ViewIds.txtInterval)?.let {
                it.text = "${(position.toDouble() / 1000)}s"
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    /**
     * Inverse of ordinalToTime. 100, 200 and 500 ms map to indexes 0 to 2, and whole seconds map
     * to seconds + 2, so 5000 ms gives 7. A value that is neither, such as 1500, is truncated to 1
     * s and gives index 3.
     */
    fun Int.millisToIndex() = when (this) {
        100 -> 0
        200 -> 1
        500 -> 2
        else -> (this / 1000) + 2
    }

    /**
     * Index 0 to 2 gives 100, 200 or 500 ms, and any higher index n gives (n - 2) seconds, so 7
     * gives 5000 ms.
     */
    fun Int.ordinalToTime() = when (this) {
        0 -> 100
        1 -> 200
        2 -> 500
        else -> 1000 * (this - 2)
    }

    /**
     * Must only be called after the name checks in the record button handler, because it does no
     * validation of its own.
     */
    fun startRecording() {
        /*
        * Creates and saves the Track before the recording service starts.*/
        val trackRecorderService = TrackRecorderService
        // The new track gets a random UUID and takes the name, description and currently chosen
        // color from the panel.
        trackRecorderService.track =
            Track(
                UUID.randomUUID().toString(),
                name = requireView().findViewById<EditText>(ViewIds.edtTrackName)?.text.toString(),
                description = requireView().findViewById<EditText>(ViewIds.edtTrackDescription)?.text.toString(),
                trackRecorderService.color
            )
        // The track is saved and set on the shared object before the service starts, so it exists
        // by the time recording begins.
        trackRecorderService.track!!.save()

        // Clears any pause left over from an earlier session, so a new recording always starts
        // unpaused.
        trackRecorderService.isPaused = false
        val intent = Intent(context, TrackRecorderService::class.java)
        // From Android O onward, a background start needs startForegroundService, and the service
        // must then promote itself to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            requireContext().startForegroundService(intent)
        else requireContext().startService(intent)
        // Called after the track is set, because showRecordingUi dereferences it.
        showRecordingUi()
    }

    /**
     * Requires a current track and throws if it is null. The point count is read before
     * stopTracking so that the decision and the message use the same number.
     */
    fun stopRecording() {
        val trackRecorderService = TrackRecorderService
        val track = trackRecorderService.track!!
        val count = track.countPoints()
        // A track with zero or one point is treated as cancelled: it is removed from the map
        // overlay by UUID and deleted from storage.
        if (count <= 1) {
            getMapSession()?.trackOverlay?.removeTrack(track.uuid)
            track.delete()
        }

        trackRecorderService.stopTracking()
        // The service is stopped after stopTracking so that the shared state is settled first.
        requireActivity().stopService(Intent(requireContext(), TrackRecorderService::class.java))
        resetUi()
        // More than one point counts as a recorded track, and anything less shows the cancelled
        // message.
        if(count>1){
            Toast.makeText(getRequiredContext(), "Track recorded", Toast.LENGTH_SHORT).show()
        }else{
            Toast.makeText(getRequiredContext(), "Recording Cancelled", Toast.LENGTH_SHORT).show()

        }
    }

    /**
     * Thin wrapper over requireContext, which throws if the fragment is not attached.
     */
    fun getRequiredContext(): Context {
        return requireContext()
    }

    /**
     * Reads the point count and length from the shared track, which must be non-null. Label
     * lookups tolerate a missing view, but the track access does not.
     */
    fun updateRecordingLabels() {
        val level = view?.findViewById<TextView>(ViewIds.txtRecordingStatus)
        level?.let {
            val resources = resources
            it.text = resources.getString(R.string.recording_placeholder,
                TrackRecorderService.track!!.countPoints()
            )
        }
        val currentLength = TrackRecorderService.track!!.length()
        // The length is formatted by UnitFormatter into a short distance string before it is
        // placed into the length string resource.
        val length = UnitFormatter.formatDistanceShort(currentLength)
        val distance = view?.findViewById<TextView>(ViewIds.txtTrackLength)
        distance?.let {
            it.text = resources.getString(R.string.length_placeholder,length)
        }
    }

    /**
     * Returns the panel to its idle state: it clears both text fields, hides the recording info
     * and pause button, shows the record icon, and re-enables every setting.
     */
    fun resetUi() {
        requireView().findViewById<EditText>(ViewIds.edtTrackName).setText("")
        requireView().findViewById<EditText>(ViewIds.edtTrackDescription).setText("")

        // INVISIBLE, not GONE, so the hidden views still take up their space in the layout.
        requireView().findViewById<RelativeLayout>(ViewIds.layoutRecordingInfo).visibility = View.INVISIBLE
        requireView().findViewById<ImageButton>(ViewIds.btnPause).visibility = View.INVISIBLE

        requireView().findViewById<ImageButton>(ViewIds.btnRecord)
            .setImageDrawable(ContextCompat.getDrawable(getRequiredContext(),
                R.drawable.ic_record_black_36dp
            ))

        requireView().findViewById<EditText>(ViewIds.edtTrackDescription).isEnabled = true
        requireView().findViewById<EditText>(ViewIds.edtTrackName).isEnabled = true
        requireView().findViewById<ImageButton>(ViewIds.btnTrackColor).isEnabled = true

        requireView().findViewById<SeekBar>(ViewIds.seekAccuracy).isEnabled = true
        requireView().findViewById<SeekBar>(ViewIds.seekInterval).isEnabled = true
        requireView().findViewById<SeekBar>(ViewIds.seekMinDistance).isEnabled = true

    }

    /**
     * Mirrors the shared settings back into the controls and locks them, so settings cannot be
     * changed in the middle of a recording.
     */
    @SuppressLint("SetTextI18n")
    fun showRecordingUi() {
        requireView().findViewById<RelativeLayout>(ViewIds.layoutRecordingInfo).visibility = View.VISIBLE
        requireView().findViewById<ImageButton>(ViewIds.btnPause).visibility = View.VISIBLE
        // Needs the current track, since updateRecordingLabels dereferences it.
        updateRecordingLabels()
        requireView().findViewById<ImageButton>(ViewIds.btnRecord)
            .setImageDrawable(ContextCompat.getDrawable(getRequiredContext(), R.drawable.ic_stop_black_36dp))

        val trackRecorderService = TrackRecorderService
        val track = trackRecorderService.track!!
        // Shows the stored name, description and color of the running track instead of whatever
        // was in the fields.
        requireView().findViewById<EditText>(ViewIds.edtTrackName).setText(track.name)
        requireView().findViewById<EditText>(ViewIds.edtTrackDescription).setText(track.description)
        requireView().findViewById<ImageButton>(ViewIds.btnTrackColor)
            .setBackgroundColor(track.color)

        requireView().findViewById<SeekBar>(ViewIds.seekAccuracy).isEnabled = false
        requireView().findViewById<SeekBar>(ViewIds.seekInterval).isEnabled = false
        requireView().findViewById<SeekBar>(ViewIds.seekMinDistance).isEnabled = false

        requireView().findViewById<EditText>(ViewIds.edtTrackDescription).isEnabled = false
        requireView().findViewById<EditText>(ViewIds.edtTrackName).isEnabled = false
        requireView().findViewById<ImageButton>(ViewIds.btnTrackColor).isEnabled = false

        // Same mapping as in onViewCreated: no limit goes to progress 0, otherwise 101 minus the
        // meters.
        if (trackRecorderService.minAccuracy == Int.MAX_VALUE) {
            requireView().findViewById<SeekBar>(ViewIds.seekAccuracy).setProgress(0)
            requireView().findViewById<TextView>(ViewIds.txtAccuracyLimit)?.let { it.text = "∞" }
        } else {
            requireView().findViewById<SeekBar>(ViewIds.seekAccuracy).setProgress(101 - trackRecorderService.minAccuracy)
            requireView().findViewById<TextView>(ViewIds.txtAccuracyLimit)?.let { it.text = "${trackRecorderService.minAccuracy}m" }
        }
        // These setProgress calls reach the listeners with fromUser false, so only the labels
        // change and the stored values stay as they are.
        requireView().findViewById<SeekBar>(ViewIds.seekInterval).setProgress(trackRecorderService.minTime.millisToIndex())
        requireView().findViewById<TextView>(ViewIds.txtInterval)?.let { it.text = "${(trackRecorderService.minTime.toDouble() / 1000)}s" }
        requireView().findViewById<SeekBar>(ViewIds.seekMinDistance).setProgress(trackRecorderService.minDist)
        requireView().findViewById<TextView>(ViewIds.txtMinDistance)?.let { it.text = "${requireView().findViewById<SeekBar>(ViewIds.seekMinDistance).progress}m" }
    }
}
