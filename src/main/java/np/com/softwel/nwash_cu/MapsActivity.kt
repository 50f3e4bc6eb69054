/*
 * Runs the main map screen: it builds the map view, a layer session, a drawing controller and a
 * measuring tool, and publishes them through the shared mapSession, locationSource and dataStore
 * holders so that panels and the view's tap callbacks reach the same objects. The drawer either
 * opens a panel in the sidebar container or shows an export dialog, or starts the project export
 * service. Start-up asks for permissions, starts location updates, and only after storage setup
 * and the upgrade task have finished picks a project from the intent or the current one. onDestroy
 * clears the shared holders only while they still belong to this instance, so a newer screen keeps
 * its own.
 */
package np.com.softwel.nwash_cu

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import app.dialog.AboutDialog
import app.dialog.CsvExportDialog
import app.dialog.GeoJsonExportDialog
import app.dialog.GeoJsonExportDialog2
import app.dialog.KmlExportDialog
import app.dialog.OpenProjectDialog2
import app.dialog.ShapeFileExportDialog
import app.dialog.SpreadsheetExportDialog
import app.dialog.TextInputDialog
import app.gnss.FixType
import app.gnss.LocationTracker
import app.gnss.NmeaParser
import app.gnss.recording.CompassFragment
import app.gnss.recording.GnssConnectionFragment
import app.gnss.recording.GnssRecordingFragment
import app.gnss.recording.GnssStatusFragment
import app.gnss.recording.LayerSidebarFragment
import app.gnss.recording.NtripFragment
import app.gnss.recording.PanelActionListener
import app.gnss.recording.PhotoViewFragment
import app.gnss.recording.PointInfoFragment
import app.gnss.recording.ProjectSidebarFragment
import app.gnss.recording.RecordSidebarFragment
import app.gnss.recording.RecordTrackFragment
import app.gnss.recording.ShapeFilePropertiesFragment
import app.gnss.recording.SkyplotFragment
import app.gnss.recording.TrackInfoFragment
import app.map.DrawingController
import app.map.MapLayerController
import app.map.MapMarker
import app.map.MapOverlay
import app.map.MeasureTool
import app.map.MeasureType
import app.map.MediaCapture
import app.map.PhotoLinker
import app.mapdata.DownloadMapTask
import app.mapdata.baseUrl
import app.migration.Project
import app.migration.ProjectInstaller
import app.migration.UpgradeTask
import app.util.SettingsFragment
import app.util.StorageHelper
import app.util.dataStore
import app.util.locationSource
import app.util.mapSession
import app.util.preferences
import com.google.android.material.navigation.NavigationView
import geo.LatLng
import geo.Vec2
import map.edit.MarkerMoveAction
import np.com.softwel.nwash_cu.cad.ViewControl
import np.com.softwel.nwash_cu.exports.swmz.ProjectExportService
import np.com.softwel.nwash_cu.gps.GnssConnectionService
import projection.WebMercator
import java.io.File
import java.lang.ref.WeakReference

/**
 * The main screen: the map canvas, the drawing and measuring tools, the navigation drawer and the
 * sidebar that hosts the panels.
 */
class MapsActivity : AppCompatActivity(), PanelActionListener, ViewControl.CadListener {

    /**
     * The map view; it reports point taps, entity taps, marker moves and camera stops back through
     * the CadListener methods below.
     */
    private lateinit var cad: ViewControl
    private lateinit var drawer: DrawerLayout
    /**
     * Lookup cache for findCachedViewById, keyed by view id; it is filled on first lookup and
     * never emptied.
     */
    private val views = HashMap<Int, View>()
    /**
     * The sidebar's width as inflated from the layout, read once in onCreate; record mode and the
     * full-width toggle return the sidebar to this width.
     */
    private var sidebarWidth = 0

    /**
     * Consulted first in onActivityResult, before the photo linker.
     */
    val mediaCapture = MediaCapture(this)
    private val linker = PhotoLinker(this)

    fun photoLinker() = linker

    override fun onCreate(savedInstanceState: Bundle?) {
        // Panels and dialogs hold layers, tracks and listeners that no Bundle carries, and the
        // sidebar starts hidden: none is restored, so a re-created screen starts from the map.
        super.onCreate(null)
        setContentView(R.layout.activity_maps)
        cad = find(R.id.cadView)
        drawer = find(R.id.drawerLayout)

        // The view draws from the session, so it must exist before the first frame
        val session = MapLayerController(WeakReference(this), cad)
        // onDestroy compares this session's activityRef with the dying instance, so a later
        // screen's session is not cleared by an older one.
        mapSession = session
        val photoButton = find<ImageButton>(R.id.btnPhoto)
        val drawing = DrawingController(
            this, find(R.id.fabDrawMenu), find(R.id.fabAddPoint), find(R.id.fabLayer),
            find(R.id.fabItem), find(R.id.fabDeletePoint), find(R.id.fabSnap),
            find(R.id.fabRecGps), find(R.id.btnUndo), photoButton
        )
        // The drawing controller also receives plain map clicks, marker clicks and undo entries
        // through this holder.
        locationSource = drawing
        // While its mode is not NONE, onPointClick and onEntitiesTap feed taps to the measuring
        // tool instead of the drawing controller.
        dataStore = MeasureTool(find(R.id.btnMeasureLength), find(R.id.btnMeasureArea), find(R.id.lblMeasure))
        photoButton.setOnClickListener { drawing.togglePhotoMode() }
        // A long press takes a photo at one's own position
        photoButton.setOnLongClickListener { linker.attachAt(null); true }

        // From here on, taps on the view arrive in onPointClick and onEntitiesTap.
        cad.setListener(this)
        cad.addBaseMaps(session)
        // Read before any resize happens, so it holds the layout's own width; showMainMode and
        // onSecondaryAction change the width later on.
        sidebarWidth = findCachedViewById(R.id.sidebarContainer)!!.layoutParams.width

        find<ImageButton>(R.id.btnMenu).setOnClickListener { drawer.openDrawer(GravityCompat.START) }
        find<ImageButton>(R.id.btnZoomIn).setOnClickListener { cad.zoomIn() }
        find<ImageButton>(R.id.btnZoomOut).setOnClickListener { cad.zoomOut() }
        find<ImageButton>(R.id.btnMyLocation).setOnClickListener { moveToLocation() }
        find<NavigationView>(R.id.navView).setNavigationItemSelectedListener { onNavigationItemSelected(it) }
        // The receiver can connect or disconnect while the screen stays resumed, so the NTRIP item
        // is refreshed each time the drawer opens, not only in onResume.
        drawer.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                updateNtripItem()
            }
        })

        // The parameter still holds the original Bundle even though super got null, so a
        // re-created screen does not ask again.
        if (savedInstanceState == null) requestPermissions()
        LocationTracker.startUpdates()
        // Opening a project waits on two callbacks: storage initialisation first, then the upgrade
        // task's completion.
        StorageHelper.initialize(this) {
            UpgradeTask(this) { openStartProject() }.execute()
        }
    }

    // Asked once; start-up goes on whatever the answer
    private fun requestPermissions() {
        // Location, camera, audio and external storage are checked on every Android version.
        val permissions = arrayListOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // From Android 12 onwards, connecting to and scanning for Bluetooth receivers are runtime
        // permissions of their own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
            permissions.add(Manifest.permission.BLUETOOTH_SCAN)
        }
        // Only the permissions not yet granted are requested; with none missing, no system prompt
        // appears.
        val missing = permissions.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(this, missing.toTypedArray(), REQUEST_PERMISSIONS)
    }

    private fun openStartProject() {
        // A project chosen by the intent takes precedence over both the open project and the
        // picker dialog.
        if (handleIntent(intent)) return
        if (Project.current() != null) {
            // With a project already open, only its layers are reloaded; with none open, the user
            // has to pick one.
            mapSession?.reloadLayers()
        } else {
            OpenProjectDialog2().show(supportFragmentManager, "")
        }
    }

    /**
     * Opens the project named by a "projectName" extra or installs a viewed file. Returns true
     * when the intent chose the project.
     */
    private fun handleIntent(intent: Intent): Boolean {
        // Precedence: the projectName extra wins over ACTION_VIEW data, and the ExternalGPS extra
        // is looked at only when neither applies.
        val projectName = intent.getStringExtra("projectName")
        if (projectName != null) {
            Project.openProject(projectName)
            return true
        }
        val uri = intent.data
        if (intent.action == Intent.ACTION_VIEW && uri != null) {
            // The installer is chosen by the path's extension, case-insensitively: a path ending
            // in "Site.SWMZ" gives "swmz" and takes installArchive, while a null path gives "" and
            // falls to installTemplate.
            when (File(uri.path ?: "").extension.lowercase()) {
                "swm2", "renrerel" -> ProjectInstaller.installProject(this, uri)
                "zip", "swmz" -> ProjectInstaller.installArchive(this, uri)
                else -> ProjectInstaller.installTemplate(this, uri)
            }
            // Counts as chosen whatever the installer goes on to do, so openStartProject neither
            // reloads layers nor shows the picker.
            return true
        }
        // Opens the receiver status panel but still returns false, so start-up goes on to open a
        // project.
        if (intent.getStringExtra("ExternalGPS") != null) showSidebarFragment(GnssStatusFragment())
        return false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step, since openStartProject reads the stored intent.
        setIntent(intent)
        // The result is ignored here: a new intent that chooses no project leaves the current one
        // open.
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        updateNtripItem()
    }

    override fun onPause() {
        super.onPause()
        // The camera position is stored on every pause, not only when the screen is closed.
        mapSession?.saveCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        LocationTracker.stopUpdates()
        // Identity check against the session's own reference, so only the instance that published
        // the holders clears them.
        if (mapSession?.activityRef?.get() === this) {
            mapSession = null
            locationSource = null
            dataStore = null
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The media capture reports whether it consumed the result; only otherwise does the photo
        // linker get it.
        if (!mediaCapture.onActivityResult(requestCode, resultCode)) linker.onActivityResult(requestCode, resultCode)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        when {
            // Back closes the drawer first, then an open panel, and only then leaves the screen.
            drawer.isDrawerOpen(GravityCompat.START) -> drawer.closeDrawer(GravityCompat.START)
            activeOverlay() != null -> onPrimaryAction()
            else -> super.onBackPressed()
        }
    }

    // The NTRIP client is offered only while a receiver is connected
    private fun updateNtripItem() {
        find<NavigationView>(R.id.navView).menu.findItem(R.id.nav_gps_ntrip).isVisible =
            GnssConnectionService.isGnssConnected
    }

    private fun moveToLocation() {
        // The camera stays put while NmeaParser reports no valid position.
        if (NmeaParser.fixType == FixType.Invalid) return
        cad.cameraTarget = LatLng(NmeaParser.latitude, NmeaParser.longitude)
    }

    private fun onNavigationItemSelected(item: MenuItem): Boolean {
        // The share group's exports end in the share sheet
        val share = item.groupId == R.id.nav_share
        when (item.itemId) {
            R.id.nav_projects -> showSidebarFragment(ProjectSidebarFragment())
            R.id.nav_layers -> showSidebarFragment(LayerSidebarFragment())
            R.id.nav_record -> showSidebarFragment(RecordSidebarFragment())
            R.id.nav_track -> showSidebarFragment(RecordTrackFragment())
            R.id.nav_gps_bluetooth -> showSidebarFragment(GnssConnectionFragment.newInstance(true))
            R.id.nav_gps_usb -> showSidebarFragment(GnssConnectionFragment.newInstance(false))
            R.id.nav_gps_ntrip -> showSidebarFragment(NtripFragment())
            R.id.nav_gps_status -> showSidebarFragment(GnssStatusFragment())
            R.id.nav_gps_recording -> showSidebarFragment(GnssRecordingFragment())
            R.id.nav_skyplot -> showSidebarFragment(SkyplotFragment())
            R.id.nav_compass -> showSidebarFragment(CompassFragment())
            // Export and share items of one format open the same dialog; the share flag comes from
            // the item's group.
            R.id.nav_export_kml, R.id.nav_share_kml -> KmlExportDialog.newInstance(share).show(supportFragmentManager, "")
            R.id.nav_export_shapefile, R.id.nav_share_shapefile -> ShapeFileExportDialog.newInstance(share).show(supportFragmentManager, "")
            R.id.nav_export_csv, R.id.nav_share_csv -> CsvExportDialog.newInstance(share).show(supportFragmentManager, "")
            R.id.nav_export_geojson, R.id.nav_share_geojson -> GeoJsonExportDialog.newInstance(share).show(supportFragmentManager, "")
            R.id.nav_export_gpkg, R.id.nav_share_gpkg -> GeoJsonExportDialog2.newInstance(share).show(supportFragmentManager, "")
            R.id.nav_export_spreadsheet, R.id.nav_share_spreadsheet -> SpreadsheetExportDialog.newInstance(share).show(supportFragmentManager, "")
            // The three project items do nothing while no project is open.
            R.id.nav_export_project -> Project.current()?.let { ProjectExportService.startExport(this, it.name) }
            R.id.nav_share_project -> Project.current()?.let { ProjectExportService.startShare(this, it.name) }
            R.id.nav_upload_project -> Project.current()?.let { askUploadTarget(it.name) }
            R.id.nav_download_project -> askDownloadName()
            R.id.nav_settings -> showSidebarFragment(SettingsFragment().apply {
                // Marker labels, sizes and units follow the settings
                setChangeListener { _, _ -> mapSession?.reloadLayers() }
            })
            R.id.nav_about -> AboutDialog().show(supportFragmentManager, "")
        }
        // The drawer closes after every item, including ids not matched above, and true marks the
        // item as handled.
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    private fun askDownloadName() {
        val dialog = TextInputDialog.create(
            "Download Project", "Name of the project to download", "Project name",
            "Download", getString(R.string.cancel), true, true
        )
        // A blank name is rejected; any other name starts the download straight from the
        // validator.
        dialog.positiveValidator = { name ->
            if (name.isBlank()) {
                false
            } else {
                // The server address can be changed in the settings
                val server = preferences.getString(KEY_SERVER_URL, null) ?: baseUrl
                // The download address is the server string with the trimmed, URI-encoded name
                // appended: " My Site " gives "My%20Site", while the task gets "My Site".
                DownloadMapTask(WeakReference(this), server + Uri.encode(name.trim()), name.trim()).execute()
                true
            }
        }
        dialog.show(supportFragmentManager, "")
    }

    // The FTP server's address, the folder on it and the login go to the export service as typed
    private fun askUploadTarget(name: String) {
        // The field order is load-bearing: the password mask below uses index 3 and the
        // destructuring in the Upload handler is positional.
        val inputs = listOf("Server", "Folder", "User", "Password").map { EditText(this).apply { hint = it; isSingleLine = true } }
        inputs[3].inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        inputs.forEach { layout.addView(it) }
        AlertDialog.Builder(this)
            .setTitle("Upload Project")
            .setView(layout)
            .setPositiveButton("Upload") { _, _ ->
                val (server, folder, user, password) = inputs.map { it.text.toString() }
                ProjectExportService.startUpload(this, name, server, folder, user, password)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    fun enableBluetooth() {
        // The answer comes back in onActivityResult, which hands it to the media capture and photo
        // linker.
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT)
    }

    /**
     * requireViewById throws when the id is not in the layout, so a missing view fails in onCreate
     * rather than later.
     */
    private fun <T : View> find(id: Int): T = ActivityCompat.requireViewById(this, id)

    /**
     * Only views that were found are cached; an id that resolves to null is looked up again on the
     * next call.
     */
    fun findCachedViewById(id: Int): View? =
        views[id] ?: findViewById<View>(id)?.also { views[id] = it }

    private val sidebarContainer: FrameLayout
        get() = findCachedViewById(R.id.sidebarContainer) as FrameLayout

    /**
     * Any previous panel and its sub-panels are removed first, so the sidebar holds one panel at a
     * time. commitAllowingStateLoss keeps the call from throwing after the state has been saved.
     */
    fun showSidebarFragment(f: Fragment) {
        clearSidebar()
        supportFragmentManager.beginTransaction().add(R.id.sidebarContainer, f).commitAllowingStateLoss()
        sidebarContainer.visibility = View.VISIBLE
        showMainMode()
    }

    /**
     * Same as showSidebarFragment.
     */
    fun showFragment(f: Fragment) = showSidebarFragment(f)

    /**
     * Same as showSidebarFragment.
     */
    fun openSidebar(f: Fragment) = showSidebarFragment(f)

    /**
     * The panel in the sidebar, or null while the sidebar is closed.
     */
    fun activeOverlay(): Any? =
        if (sidebarContainer.visibility == View.VISIBLE) supportFragmentManager.findFragmentById(R.id.sidebarContainer) else null

    // The record bar takes only the height it needs, so the map stays in view
    fun showRecordMode() {
        setSidebarSize(sidebarWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun showMainMode() {
        // Keeps the current width, whether that is the narrow width or full width set by
        // onSecondaryAction, and restores full height after record mode.
        setSidebarSize(sidebarContainer.layoutParams.width, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private fun setSidebarSize(width: Int, height: Int) {
        // Assumes the container sits in a RelativeLayout; reassigning the params makes the layout
        // pass take the new size.
        val params = sidebarContainer.layoutParams as RelativeLayout.LayoutParams
        params.width = width
        params.height = height
        sidebarContainer.layoutParams = params
    }

    override fun onPrimaryAction() {
        // Closes the panel: its fragments are removed and the container hidden, so activeOverlay
        // returns null afterwards.
        clearSidebar()
        sidebarContainer.visibility = View.GONE
    }

    // Panels put their own sub-panels into containers of their views through this fragment
    // manager, so those go with the panel
    private fun clearSidebar() {
        // Each fragment's view is walked up its parents; a fragment is removed only when the
        // sidebar container is among its ancestors, so fragments with no view, or with a view
        // elsewhere, stay.
        val transaction = supportFragmentManager.beginTransaction()
        for (f in supportFragmentManager.fragments) {
            var v = f.view?.parent
            while (v != null && v !== sidebarContainer) v = v.parent
            if (v != null) transaction.remove(f)
        }
        transaction.commitAllowingStateLoss()
    }

    override fun onSecondaryAction() {
        val params = sidebarContainer.layoutParams
        // Toggles between full width and the inflated width while keeping the height, so a
        // wrap-content record bar stays short.
        val width = if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) sidebarWidth else ViewGroup.LayoutParams.MATCH_PARENT
        setSidebarSize(width, params.height)
    }

    override fun onPointClick(m: Vec2): Boolean {
        // The view reports positions in Web Mercator; they are unprojected to latitude and
        // longitude before use.
        val pt = WebMercator.unproject(m)
        val measure = dataStore
        // Measuring takes precedence, and each tap adds one point to the measurement.
        if (measure != null && measure.mode != MeasureType.NONE) {
            measure.addPoint(pt)
            cad.invalidate()
            return true
        }
        // With no drawing controller published, the tap counts as not handled.
        return locationSource?.onMapClick(pt) ?: false
    }

    override fun onEntitiesTap(entities: ArrayList<MapOverlay>, position: Vec2): Boolean {
        val measure = dataStore
        // While measuring, a tap on an entity becomes a measure point at the tap position, just
        // like a tap on empty map.
        if (measure != null && measure.mode != MeasureType.NONE) return onPointClick(position)
        val pt = WebMercator.unproject(position)
        // Only the first entity is handled; the rest of the list is ignored.
        val entity = entities[0]
        val tag = entity.tag
        // The text before the first "||" of the tag picks the handler: for example "TRACK||..."
        // opens the track panel. Other prefixes do nothing, yet the tap still counts as handled.
        when (tag.split("||")[0]) {
            "FEATURE" -> {
                val drawing = locationSource
                // While the drawing menu is open, features are edited rather than inspected:
                // markers go to onMarkerClick, and other tags fall back to a map click when the
                // controller does not take them.
                if (drawing != null && drawing.isMenuOpen) {
                    if (entity is MapMarker) drawing.onMarkerClick(entity, true, pt) else if (!drawing.handleTag(tag)) drawing.onMapClick(pt)
                } else {
                    showSidebarFragment(PointInfoFragment.newInstance(tag))
                }
            }
            "TRACK" -> showSidebarFragment(TrackInfoFragment.newInstance(tag))
            "PHOTO" -> showSidebarFragment(PhotoViewFragment.newInstance(tag))
            "VL" -> showSidebarFragment(ShapeFilePropertiesFragment.create(tag, pt))
        }
        return true
    }

    override fun onMarkerMoved(m: MapMarker) {
        // Moves of markers whose tag starts with "MEAS" are kept out of the undo history.
        if (m.tag.startsWith("MEAS")) return
        locationSource?.pushUndo(MarkerMoveAction(m))
    }

    override fun onCameraIdle() {
        // Features are refreshed once the camera has stopped, not on every frame of a pan or zoom.
        mapSession?.featureOverlay?.refreshFeatures()
    }

    companion object {
        /**
         * Request codes passed to requestPermissions and startActivityForResult.
         */
        const val REQUEST_PERMISSIONS = 7001
        const val REQUEST_ENABLE_BT = 7002
        /**
         * Preference key for the download server; when it is unset, baseUrl is used instead.
         */
        const val KEY_SERVER_URL = "pref_server_url"
    }
}
