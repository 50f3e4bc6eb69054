/*
 * Shows the attribute record of one map-layer feature in a sidebar panel. When an origin position
 * was supplied, it also shows a live distance and bearing from the current GNSS position to that
 * origin. Factory.create decodes a tag into the layer, table name and record index and stores the
 * origin. onViewCreated then fills the header texts and builds one label/value row per column. An
 * origin of exactly 0,0 means none, so the fragment neither subscribes to NmeaParser nor shows the
 * distance text. Only point updates are acted on; they are posted to the UI thread.
 */
package app.gnss.recording

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.gnss.GnssPoint
import app.gnss.LocationListener
import app.gnss.NmeaParser
import app.util.DensityUtils
import app.util.UnitFormatter
import app.util.ViewIds
import app.util.mapSession
import geo.LatLng
import geopackage.GpkgLayer
import layers.GeoPackageLayer
import np.com.softwel.nwash_cu.R
import projection.DistanceCalculator
import projection.UtmProjection

class ShapeFilePropertiesFragment : SidebarFragment(), LocationListener {

    override fun onPointChanged(point: GnssPoint) {
        // The view check matters because updateDistanceText calls requireView, which throws when
        // there is no view.
        activity?.runOnUiThread { if (view != null) updateDistanceText(point) }
    }

    override fun onFileReceived(fileName: String, size: Long) {
    }

    override fun onUiRefresh() {
    }

    private fun updateDistanceText(location: GnssPoint) {
        // An origin of exactly 0,0 counts as no origin, so the distance line is hidden.
        if (originLat == 0.0 && originLon == 0.0) {
            requireView().findViewById<TextView>(ViewIds.distanceText)!!.visibility = View.GONE
            return
        }
        val originLanLng = LatLng(originLat, originLon)
        val pointLatLng = LatLng(location.latitude, location.longitude)
        val distance = DistanceCalculator.distance(originLanLng, pointLatLng)
        val text = StringBuilder()
        // Beyond 20,000 in DistanceCalculator's units, only the distance is shown. Closer in, both
        // points are projected to UTM and the planar difference gives distance, bearing and dx/dy.
        if (distance > 20_000) {
            text.append("Distance from Current Location: ${UnitFormatter.formatDistanceShort(distance)}")
        } else {
            // Both points share the zone of the current longitude, so the origin is projected into
            // that zone even if it lies in a neighbouring one.
            val utmProjection = UtmProjection.forZone(UtmProjection.zoneOf(location.longitude))
            val end = utmProjection.toUtm(pointLatLng)
            val start = utmProjection.toUtm(originLanLng)

            // Deltas are origin minus current position, so a positive dx means the origin lies
            // east and a positive dy means it lies north.
            val deltaX = start.x - end.x
            val deltaY = start.y - end.y

            // Bearing from the current position to the origin, in degrees
            var bearing = Math.atan2(deltaX, deltaY) * 180.0 / Math.PI
            // atan2(dx, dy) measures clockwise from north; e.g. dx -100, dy 0 gives -90, which is
            // shifted to 270, meaning the origin is due west.
            if (bearing < 0) {
                bearing += 360.0
            }
            if (bearing > 360.0) bearing -= 360.0

            text.append("From Current Location:")
            text.appendLine()
            // This is the planar UTM length, so it can differ slightly from the DistanceCalculator
            // value used in the far case.
            text.append("Distance: ${UnitFormatter.formatDistanceShort((start - end).length)}")
            text.appendLine()
            text.append("Bearing: ${UnitFormatter.oneDecimalFormat.format(bearing)}\u00B0")
            text.appendLine()
            text.append("dx= ${UnitFormatter.formatDistanceShort(deltaX)}  dy= ${UnitFormatter.formatDistanceShort(deltaY)}")
        }
        requireView().findViewById<TextView>(ViewIds.distanceText)!!.text = text.toString()
        requireView().findViewById<TextView>(ViewIds.distanceText)!!.visibility = View.VISIBLE
    }

    private fun handleBackClick(ignored: View) {
        listener?.onSecondaryAction()
        val maximizeButton = requireView().findViewById<ImageButton>(ViewIds.maximizeButton)!!
        updateMaximizeIcon(maximizeButton)
    }

    private fun handleNextClick(v: View) {
        listener!!.onPrimaryAction()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Subscribes only when an origin exists; onDestroyView tests the same condition, so the
        // origin must not change in between or registration and removal fall out of step.
        if (originLat != 0.0 || originLon != 0.0) {
            NmeaParser.addListener(this)
        }
        val maximizeButton = requireView().findViewById<ImageButton>(ViewIds.maximizeButton)!!
        maximizeButton.setOnClickListener { handleBackClick(it) }
        updateMaximizeIcon(maximizeButton)
        // GpkgLayer instances are labelled as GeoPackage entities and every other layer as a
        // shapefile entity.
        requireView().findViewById<TextView>(ViewIds.entityTypeText)
            ?.setText(if (layer is GpkgLayer) "Geopackage Entity" else "Shapefile Entity")
        // The layer label appends the subtitle after the layer title unless the subtitle is blank.
        requireView().findViewById<TextView>(ViewIds.layerNameText)
            ?.setText(
                getString(
                    R.string.layer_name_label,
                    if (subtitle.isBlank()) layer.title else "${layer.title}, $subtitle",
                )
            )
        requireView().findViewById<TextView>(ViewIds.objectIndexText)
            ?.setText(getString(R.string.object_index_label, recordIndex))
        // Consume touch events
        view.setOnTouchListener { _, _ -> true }

        // The subtitle keys the layer's table data; a missing entry throws here, so the tag must
        // name an existing table.
        val tableData = layer.tableDataByName[subtitle]!!
        // A record index past the last row hides the whole record container instead of showing
        // empty fields.
        if (tableData.rows.size > recordIndex) {
            val columns = tableData.columnNames.size
            val columnNames = tableData.columnNames
            // Row values are matched to columnNames by position.
            val rowData = tableData.rows[recordIndex] as ArrayList<Any>
            // Dynamically add data rows
            val recordLayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Left, right and bottom margins of 5 dp, converted to pixels, are shared by every
            // label and value view.
            recordLayoutParams.setMargins(
                DensityUtils.intDpToPx(5),
                0,
                DensityUtils.intDpToPx(5),
                DensityUtils.intDpToPx(5)
            )
            for (i in 0 until columns) {
                try {
                    val columnLayout = LinearLayout(context)
                    columnLayout.orientation = LinearLayout.HORIZONTAL
                    val columnName = TextView(context)
                    val columnValue = TextView(context)
                    columnName.setLayoutParams(recordLayoutParams)
                    columnValue.setLayoutParams(recordLayoutParams)
                    columnName.text = columnNames[i]
                    // If the row has fewer values than there are columns, rowData[i] throws before
                    // addView, and the catch below skips that column.
                    columnValue.text = rowData[i].toString()
                    columnName.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.label_color
                        )
                    )
                    columnLayout.addView(columnName)
                    columnLayout.addView(columnValue)
                    requireView().findViewById<LinearLayout>(ViewIds.recordContainer)!!.addView(columnLayout)
                } catch (_: IndexOutOfBoundsException) {

                }
            }
        } else {
            requireView().findViewById<LinearLayout>(ViewIds.recordContainer)!!.visibility = View.GONE
        }
        val nextButton = requireView().findViewById<ImageButton>(ViewIds.primaryButton)!!
        nextButton.setOnClickListener { handleNextClick(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shape_file_properties, container, false)
    }

    override fun onDestroyView() {
        if (originLat != 0.0 || originLon != 0.0) {
            NmeaParser.removeListener(this)
        }
        super.onDestroyView()
    }

    lateinit var layer: GeoPackageLayer
    var recordIndex = 0
    var originLat = 0.0
    var originLon = 0.0
    var subtitle = ""

    companion object Factory {

        fun create(
            tag: String,
            pos: LatLng?
        ): ShapeFilePropertiesFragment {
            val fragment = ShapeFilePropertiesFragment()
            // The tag is split on ||: the second field selects the layer, the third is the table
            // name and the fourth is the record index. For example, a||roads||main||4 picks layer
            // roads, table main, row index 4; a non-numeric fourth field makes toInt throw.
            val names = tag.split("||")
            fragment.subtitle = names[2]
            fragment.recordIndex = names[3].toInt()
            // Requires mapSession to be set and a layer whose subtitle equals the second tag
            // field; first throws NoSuchElementException otherwise.
            fragment.layer = mapSession!!.featureOverlay.layers.first { it.subtitle == names[1] }
            // Without a position the origin stays 0,0, which the fragment treats as having no
            // origin.
            if (pos != null) {
                fragment.originLat = pos.latitude
                fragment.originLon = pos.longitude
            }
            return fragment
        }
    }
}
