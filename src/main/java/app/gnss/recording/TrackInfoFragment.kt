/*
 * Shows a single track's name, length, point count, color and description in a sidebar and lets
 * the user recolor it, edit its description or delete it. The track is looked up by the uuid in
 * trackId, which newInstance takes from a tag, and every handler receives the Track found in
 * onViewCreated. Color changes and deletion update both the stored track and the map's track
 * overlay, and deletion also detaches the recorder service if it holds that track. Closing and
 * deleting both hand control back through listener.onPrimaryAction.
 */
package app.gnss.recording

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.attributes.Track
import app.codec.ColorPickerDialog
import app.util.UnitFormatter
import app.util.ViewIds
import app.util.mapSession
import np.com.softwel.nwash_cu.R
import np.com.softwel.nwash_cu.tracking.TrackRecorderService

/**
 * Sidebar fragment that shows information about a recorded track line.
 *
 * The user can view the track name, color, length, number of points,
 * edit its description, change its color, or delete it entirely.
 */
class TrackInfoFragment : SidebarFragment() {

    /**
     * Uuid of the shown track; empty until newInstance sets it.
     */
    var trackId: String = ""

    companion object {
        fun newInstance(tag: String): TrackInfoFragment {
            val frag = TrackInfoFragment()
            // The uuid is the second field of a "||"-separated tag, so "track||a1b2" gives "a1b2";
            // a tag without the separator makes this index throw.
            frag.trackId = tag.split("||")[1]
            return frag
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_track_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Fills the fields first; if no track matches trackId, both this call and the lookup below
        // return early and the buttons get no listeners.
        loadTrackInfo()

        val track = Track.findByUuid(trackId) ?: return

        view.findViewById<ImageButton>(ViewIds.btnMaximize).setOnClickListener { onMaximizeClick(it) }
        // The icon is set once here and again after each maximize toggle.
        updateMaximizeIcon(requireView().findViewById<ImageButton>(ViewIds.btnMaximize))
        view.findViewById<ImageButton>(ViewIds.btnColor).setOnClickListener { onColorClick(track, it) }
        view.findViewById<ImageButton>(ViewIds.btnDelete).setOnClickListener { confirmDeleteTrack(track, it) }
        view.findViewById<ImageButton>(ViewIds.btnClose).setOnClickListener { onBackClick(it) }
        view.findViewById<ImageButton>(ViewIds.btnSave).setOnClickListener { saveDescription(track, it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onColorClick(track: Track, view: View) {
        val dialog = ColorPickerDialog(context, track.color) { color ->
            applyTrackColor(track, color)
        }
        dialog.show()
    }

    private fun applyTrackColor(track: Track, color: Int) {
        // The button swatch, the stored track and the overlay drawing are all updated from the
        // picked color.
        requireView().findViewById<ImageButton>(ViewIds.btnColor).setBackgroundColor(color)
        track.color = color
        track.save()
    
        mapSession?.trackOverlay?.updateTrack(track)
    }

    private fun confirmDeleteTrack(track: Track, view: View) {
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("Delete Track")
            .setMessage("Do you really want to delete track \"${track.name}\"?")
            .setIcon(R.drawable.ic_warning_black_36dp)
            .setPositiveButton("Yes") { dialogInterface, i -> deleteTrack(track, dialogInterface, i) }
            .setNegativeButton("No", null)
        dialog.show()
    }

    private fun deleteTrack(track: Track, dialogInterface: DialogInterface, i: Int) {
        // The stored track is deleted first, then its overlay entry is removed by the same uuid.
        track.delete()
        mapSession?.trackOverlay?.removeTrack(trackId)

        // Detach the recorder if it is recording the deleted track.
        if (TrackRecorderService.trackLine?.uuid == trackId) {
            TrackRecorderService.trackLine = null
        }

        Toast.makeText(context, "Track Deleted", Toast.LENGTH_SHORT).show()
        // Closes the panel, since the track it shows no longer exists.
        listener?.onPrimaryAction()
    }

    private fun onBackClick(view: View) {
        listener?.onPrimaryAction()
    }

    private fun saveDescription(track: Track, view: View) {
        // Writes and toasts only when the edited text differs from the stored description, so
        // saving unchanged text does nothing.
        if (track.description != requireView().findViewById<EditText>(ViewIds.etDescription)?.text.toString()) {
            track.description = requireView().findViewById<EditText>(ViewIds.etDescription)?.text.toString()
            track.save()
            Toast.makeText(context, "Changes Updated", Toast.LENGTH_SHORT).show()
        }
    }

    private fun loadTrackInfo() {
        val track = Track.findByUuid(trackId) ?: return
        val dist = UnitFormatter.formatDistanceShort(track.length())
        val desc = requireView().findViewById<EditText>(ViewIds.etDescription)
        desc.setText(track.description)

        
        // The info block has three lines, for example "Name: Road A", "Length: 1.2 km" and
        // "Points: 48".
        var infoText = "Name: ${track.name}"
        infoText += "\nLength: $dist"
        infoText += "\nPoints: ${track.countPoints()}"
        requireView().findViewById<TextView>(ViewIds.tvTrackInfo)?.text = infoText
    
        requireView().findViewById<ImageButton>(ViewIds.btnColor).setBackgroundColor(track.color)
    }

    private fun onMaximizeClick(view: View) {
        if (listener != null)
        {
            // Maximizing is delegated to the listener's secondary action, and the icon is
            // refreshed afterwards.
            listener?.onSecondaryAction()
        }
        updateMaximizeIcon(requireView().findViewById<ImageButton>(ViewIds.btnMaximize))
    }
}
