package np.com.softwel.nwash_cu

import android.Manifest
import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.attributes.FeatureLayer
import app.attributes.GeometryType
import app.attributes.PointMarker
import app.dialog.InstrumentDialog
import app.gnss.FixType
import app.gnss.InstrumentModel
import app.gnss.LocationSource
import app.gnss.LocationSource2
import app.gnss.LocationTracker
import app.gnss.NmeaParser
import app.gnss.NtripSettings
import app.gnss.UsbInstrumentConnection
import app.gnss.recording.GnssConnectionFragment
import app.gnss.recording.RecordSidebarFragment
import app.migration.Project
import app.util.AppDirectories
import com.google.android.material.navigation.NavigationView
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import np.com.softwel.nwash_cu.gps.GnssConnectionService
import np.com.softwel.nwash_cu.gps.Skyplot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GnssTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MapsActivity
    private var service: ServiceController<GnssConnectionService>? = null

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    }

    @After
    fun stop() {
        service?.destroy()
        Main.waitFor { !GnssConnectionService.isGnssConnected }
        if (::activity.isInitialized) activity.onPrimaryAction()
        Main.idle()
        NmeaParser.setSource(LocationSource2.Internal)
        NmeaParser.reset()
        GnssConnectionService.instrument = null
    }

    @Test
    fun thePhonesOwnGpsFeedsTheParser() {
        activity = Main.start()
        // LocationTracker keeps the LocationManager it was started with (one per process on a phone).
        val manager = shadowOf(field<LocationManager>(LocationTracker, "locationManager"))
        for (s in listOf(GGA, GSA, GSV)) manager.simulateNmeaMessage(s, 0)
        manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 27.5; longitude = 85.1; altitude = 1250.0; accuracy = 4f; time = System.currentTimeMillis()
        })
        Main.idle()
        assertEquals(LocationSource2.Internal, NmeaParser.source)
        assertEquals(FixType.Single, NmeaParser.fixType)
        assertEquals(27.5, NmeaParser.latitude, 1e-9)
        // The NMEA adds what a Location lacks: the geoid separation, DOPs and satellites.
        assertEquals(1280.0, NmeaParser.altitude, 1e-9)
        assertEquals(1.4, NmeaParser.vdop, 1e-9)
        assertEquals(3, NmeaParser.satellites.size)
        assertEquals(4.0, NmeaParser.horizontalSpeed, 1e-6)
    }

    @Test
    fun aBluetoothReceiverConnectsStreamsAndDisconnects() {
        val socket = connectBluetooth("Generic NMEA")
        val panel = Main.panel(activity)!!.requireView()
        Main.waitFor { panel.v<Button>(R.id.btnConnect).text.toString() == "Disconnect" }
        receive(socket, RMC, GGA, GSA, GSV, GST)
        Main.waitFor { NmeaParser.fixType == FixType.RtkFix && NmeaParser.altitudeError > 0 }
        assertEquals(LocationSource2.External, NmeaParser.source)
        assertEquals(27.7, NmeaParser.latitude, 1e-9)
        assertEquals(85.3, NmeaParser.longitude, 1e-9)
        assertEquals(1300.5, NmeaParser.altitude, 1e-9)
        assertEquals(1.0, NmeaParser.velocityEast, 1e-3)
        assertEquals(0.8, NmeaParser.hdop, 1e-9)
        assertEquals(3, NmeaParser.satellites.values.count { it.isActive })
        assertEquals(Math.hypot(0.01, 0.02), NmeaParser.horizontalSpeed, 1e-9)
        assertEquals(0.03, NmeaParser.altitudeError, 1e-9)
        Main.waitFor { panel.v<TextView>(R.id.lblPosition).text.contains("Lat") }
        val note = shadowOf(service!!.get()).lastForegroundNotification
        assertTrue(note.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("Elev"))

        Main.click(panel, R.id.btnConnect)
        assertEquals(GnssConnectionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service!!.destroy()
        service = null
        Main.waitFor { !GnssConnectionService.isGnssConnected && NmeaParser.source == LocationSource2.Internal }
        assertFalse(activity.findViewById<NavigationView>(R.id.navView)!!.menu.findItem(R.id.nav_gps_ntrip).isVisible)
        assertEquals("Connect", panel.v<Button>(R.id.btnConnect).text.toString())
    }

    @Test
    fun theUsbPanelOpenedWhileABluetoothReceiverIsConnectedShowsTheConnection() {
        connectBluetooth("Generic NMEA")
        Main.nav(activity, R.id.nav_gps_usb)
        assertEquals("Disconnect", Main.panel(activity)!!.requireView().v<Button>(R.id.btnConnect).text.toString())
    }

    @Test
    fun aBluetoothLeModelConnectsThroughTheReceiversSerialService() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val view = openBluetooth()
        pick(view, "Generic NMEA  (Bluetooth LE)")
        // The receiver's Nordic UART service: notifications on one characteristic, writes to another.
        val rx = BluetoothGattCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        rx.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
        val uart = BluetoothGattService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        uart.addCharacteristic(rx)
        uart.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        val gatt = shadowOf(device).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(uart)
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        Main.waitFor { GnssConnectionService.isGnssConnected }
        @Suppress("DEPRECATION")
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, rx.apply { value = GGA.toByteArray() })
        Main.waitFor { NmeaParser.fixType == FixType.RtkFix }
        assertEquals(27.7, NmeaParser.latitude, 1e-9)
    }

    @Test
    fun aUsbReceiverIsListedWhenAttachedAndStreams() {
        activity = Main.start()
        Main.nav(activity, R.id.nav_gps_usb)
        val view = Main.panel(activity)!!.requireView()
        val list = view.v<ListView>(R.id.lstDevices)
        assertEquals(0, list.adapter.count)
        // A u-blox receiver seen as CDC ACM: a communication interface and a data interface with bulk endpoints.
        val data = UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        }
        val comm = UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1).apply { setEndpoints(arrayOf()) }
        val config = UsbConfiguration(1, "", 0, 50).apply { setInterfaces(arrayOf(comm, data)) }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1546, 0x01a8, 2, 0, 0, "u-blox AG", "u-blox GNSS receiver",
            "1.0", arrayOf(config), "", false, false, false, false, false).build(IUsbSerialReader.Default())
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        Main.idle()
        assertEquals(1, view.v<ListView>(R.id.lstDevices).adapter.count)
        Main.all(view.v<ListView>(R.id.lstDevices)).filterIsInstance<TextView>().map { it.text.toString() }.let {
            assertTrue(it.toString(), it.containsAll(listOf("u-blox GNSS receiver", "Interface: 1")))
        }

        Main.click(view, R.id.btnConnect)
        startService()
        Main.waitFor { GnssConnectionService.isGnssConnected }
        val usb = GnssConnectionService.instrument!!.connection as UsbInstrumentConnection
        val port = shadowOf(field<UsbDeviceConnection>(usb.serial, "connection"))
        // Bulk transfers come in whole packets; line ends fill the last one.
        val bytes = (GGA + GSA).toByteArray().let { it + ByteArray(63 - (it.size + 63) % 64) { '\n'.code.toByte() } }
        port.writeIncomingData(bytes)
        Main.waitFor { NmeaParser.fixType == FixType.RtkFix && NmeaParser.pdop > 0 }
        assertEquals(85.3, NmeaParser.longitude, 1e-9)

        Main.click(view, R.id.btnConnect)
        service!!.destroy()
        service = null
        Main.waitFor { !GnssConnectionService.isGnssConnected }
        assertEquals("Connect", view.v<Button>(R.id.btnConnect).text.toString())
    }

    @Test
    fun aUsbReceiverWithoutAProductNameIsListedByItsDeviceNameAndConnects() {
        activity = Main.start()
        Main.nav(activity, R.id.nav_gps_usb)
        val view = Main.panel(activity)!!.requireView()
        val data = UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        }
        val comm = UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1).apply { setEndpoints(arrayOf()) }
        val config = UsbConfiguration(1, "", 0, 50).apply { setInterfaces(arrayOf(comm, data)) }
        val device = UsbDevice.Builder("/dev/bus/usb/001/003", 0x1546, 0x01a8, 2, 0, 0, "u-blox AG", null,
            "1.0", arrayOf(config), "", false, false, false, false, false).build(IUsbSerialReader.Default())
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        Main.idle()
        Main.all(view.v<ListView>(R.id.lstDevices)).filterIsInstance<TextView>().map { it.text.toString() }.let {
            assertTrue(it.toString(), it.contains("/dev/bus/usb/001/003"))
        }

        Main.click(view, R.id.btnConnect)
        startService()
        Main.waitFor { GnssConnectionService.isGnssConnected }
        Main.waitFor { view.v<Button>(R.id.btnConnect).text.toString() == "Disconnect" }
    }

    @Test
    fun aBluetoothReceiverWithoutANameIsListedConnectsAndIsShownByItsAddress() {
        shadowOf(device).setName(null)
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).apply { setBondedDevices(setOf(device)); setEnabled(true) }
        activity = Main.start()
        Main.nav(activity, R.id.nav_gps_bluetooth)
        val view = Main.panel(activity)!!.requireView()
        assertEquals(1, view.v<ListView>(R.id.lstDevices).adapter.count)
        // A model named for SSAGE receivers refuses a receiver whose name does not say so
        Main.click(view, R.id.btnAddModel)
        fillModel("SSAGE", "", "")
        select(view, "SSAGE")
        Main.click(view, R.id.btnConnect)
        assertEquals("Incompatible Receiver!", ShadowToast.getTextOfLatestToast())
        Main.click(view, R.id.btnEditModel)
        (dialog<InstrumentDialog>().requireDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Main.idle()

        val socket = connect(view, "Generic NMEA")
        Main.waitFor { view.v<Button>(R.id.btnConnect).text.toString() == "Disconnect" }
        Main.nav(activity, R.id.nav_gps_status)
        val status = Main.panel(activity)!!.requireView().v<TextView>(R.id.deviceText)
        receive(socket, GGA)
        Main.waitFor { status.text.isNotEmpty() }
        assertEquals("External GPS: 00:11:22:33:44:55 (00:11:22:33:44:55)", status.text.toString())
    }

    @Test
    fun instrumentModelsAreAddedEditedDeletedAndTheirCommandsReachTheReceiver() {
        val view = openBluetooth()
        Main.click(view, R.id.btnAddModel)
        fillModel("Rover X", "CMD ON\nCMD RATE 1", "CMD STOP")
        assertEquals("Rover X\n2\nCMD ON\nCMD RATE 1\n1\nCMD STOP\n", InstrumentModel.profileFile.readText())
        val models = view.v<Spinner>(R.id.spnInstrumentModel)
        val names = (0 until models.count).map { models.getItemAtPosition(it).toString() }
        assertTrue(names.containsAll(listOf("Generic NMEA", "Septentrio", "Topcon GR3/GR5", "Rover X")))

        select(view, "Rover X")
        Main.click(view, R.id.btnEditModel)
        fillModel(null, null, "CMD OFF")
        assertEquals("Rover X\n2\nCMD ON\nCMD RATE 1\n1\nCMD OFF\n", InstrumentModel.profileFile.readText())

        val socket = connect(view, "Rover X")
        val sent = StringBuilder()
        Main.waitFor { sent.append(sent(socket)).toString() == "CMD ON\r\nCMD RATE 1\r\n" }
        Main.click(view, R.id.btnConnect)
        service!!.destroy()
        service = null
        Main.waitFor { sent.append(sent(socket)).endsWith("CMD OFF\r\n") }

        select(view, "Rover X")
        Main.click(view, R.id.btnEditModel)
        (dialog<InstrumentDialog>().requireDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Main.idle()
        assertEquals("", InstrumentModel.profileFile.readText())
        assertFalse((0 until models.count).any { models.getItemAtPosition(it).toString() == "Rover X" })
    }

    @Test
    fun theInstrumentHeightSetWhileConnectedIsStoredWithThePoints() {
        val socket = connectBluetooth("Generic NMEA")
        val panel = Main.panel(activity)!!.requireView()
        panel.v<EditText>(R.id.txtInstrumentHeight).setText("1.8")
        Main.click(panel, R.id.btnUpdateHeight)
        assertEquals(1.8, GnssConnectionService.instrument!!.height, 1e-9)

        val layer = FeatureLayer.createLayer("Valves", GeometryType.POINT, PointMarker.createRandom(), false)
        FeatureLayer.saveLayer(layer)
        Main.nav(activity, R.id.nav_record)
        val record = Main.panel(activity) as RecordSidebarFragment
        receive(socket, GGA)
        Main.waitFor { record.locationAverager.latitude != 0.0 }
        Main.click(record.requireView(), R.id.btnRecordPoint)
        Project.current()!!.database.rawQuery("SELECT instrument_ht, elv, fix_quality FROM points", null).use {
            assertTrue(it.moveToNext())
            assertEquals(1.8, it.getDouble(0), 1e-9)
            // The antenna's ellipsoidal height (1270.5 m) less the instrument height
            assertEquals(1268.7, it.getDouble(1), 1e-9)
            assertEquals(FixType.RtkFix.nmeaId, it.getInt(2))
        }
    }

    @Test
    fun rawReceiverDataIsLoggedUnderRawData() {
        val view = openBluetooth()
        view.v<CheckBox>(R.id.chkRecordRaw).isChecked = true
        val socket = connect(view, "u-blox RTK")
        // A UBX frame between NMEA sentences is logged as it came and skipped by the parser.
        val ubx = byteArrayOf(0xB5.toByte(), 0x62, 0x01, 0x07, 0x00, 0x00, 0x08, 0x19)
        val stream = GGA.toByteArray() + ubx + GSA.toByteArray()
        shadowOf(socket).inputStreamFeeder.write(stream)
        Main.waitFor { NmeaParser.pdop > 0 }
        val log = AppDirectories.rawDataDirectory.listFiles()!!.single()
        assertTrue(log.name, log.name.matches(Regex("\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.ubx")))
        assertTrue(log.readBytes().contentEquals(stream))
    }

    @Test
    fun ntripCorrectionsFromTheCasterReachTheReceiver() {
        val socket = connectBluetooth("u-blox RTK")
        receive(socket, GGA)
        Main.waitFor { NmeaParser.fixType == FixType.RtkFix }
        // The drawer offers NTRIP once it has opened.
        Main.click(activity.window.decorView, R.id.btnMenu)
        val frame = Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        repeat(25) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            activity.window.decorView.draw(frame)
        }
        assertTrue(activity.findViewById<NavigationView>(R.id.navView)!!.menu.findItem(R.id.nav_gps_ntrip).isVisible)
        // The system binds the panel to the running service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, GnssConnectionService::class.java),
            service!!.get().onBind(Intent()))
        Main.nav(activity, R.id.nav_gps_ntrip)
        val view = Main.panel(activity)!!.requireView()
        view.v<EditText>(R.id.ntripAddressInput).setText(caster.address)
        view.v<EditText>(R.id.ntripPortInput).setText(caster.port.toString())

        Main.click(view, R.id.fetchMountpointsButton)
        val list = { ShadowDialog.getShownDialogs().filterIsInstance<android.app.AlertDialog>().mapNotNull { it.listView }.lastOrNull() }
        Main.waitFor { list() != null }
        val mounts = list()!!
        assertEquals(listOf("NEAR", "FAR"), (0 until mounts.count).map { mounts.getItemAtPosition(it).toString() })
        mounts.performItemClick(null, 0, 0)
        assertEquals("NEAR", view.v<EditText>(R.id.ntripMountpointInput).text.toString())

        view.v<EditText>(R.id.ntripUserInput).setText("surveyor")
        view.v<EditText>(R.id.ntripPasswordInput).setText("secret")
        view.v<CheckBox>(R.id.sendGgaCheckBox).isChecked = true
        view.v<CheckBox>(R.id.basePcoCheckBox).isChecked = true
        Main.click(view, R.id.connectButton)
        Main.waitFor { NtripSettings.currentAntenna.Name == "TRM57971.00" && caster.ggas.isNotEmpty() }
        assertTrue(caster.requests.last().contains("GET /NEAR HTTP/1.0"))
        assertTrue(caster.requests.last().contains("Authorization: Basic c3VydmV5b3I6c2VjcmV0"))
        assertTrue(caster.ggas.first(), caster.ggas.first().startsWith("\$GPGGA,") && caster.ggas.first().contains(",2742.0000000,N,08518.0000000,E,4,"))
        val sent = StringBuilder()
        Main.waitFor { sent.append(sent(socket)).contains(String(Caster.FRAME_1007, Charsets.ISO_8859_1)) }
        Main.waitFor { view.v<TextView>(R.id.baseAntennaText).text.toString() == "Base Antenna: TRM57971.00\ndZ=66.89mm" }
        assertEquals("Disconnect", view.v<Button>(R.id.connectButton).text.toString())
        assertEquals("External GPS connected (NTRIP)", shadowOf(service!!.get()).lastForegroundNotification.extras
            .getCharSequence(Notification.EXTRA_TEXT).toString())

        // The caster ends the stream: the client connects again.
        caster.live!!.shutdownOutput()
        Main.waitFor { caster.requests.count { it.startsWith("GET /NEAR ") } == 2 && GnssConnectionService.isNtripConnected() }

        // Disconnect, then a wrong password: the caster refuses it.
        Main.click(view, R.id.connectButton)
        Main.waitFor { !GnssConnectionService.isNtripConnected() }
        view.v<EditText>(R.id.ntripPasswordInput).setText("guess")
        Main.click(view, R.id.connectButton)
        Main.waitFor { ShadowToast.getTextOfLatestToast() == "NTRIP Error. Check Username and Password." }
        Main.waitFor { view.v<Button>(R.id.connectButton).text.toString() == "Connect" && !GnssConnectionService.isNtripConnected() }
    }

    @Test
    fun theReceiversOwnRecordingAndConstellationsAreSwitchedByCommands() {
        val socket = connectBluetooth("Generic NMEA")
        Main.nav(activity, R.id.nav_gps_recording)
        val view = Main.panel(activity)!!.requireView()
        val sent = StringBuilder()
        Main.waitFor { sent.append(sent(socket)).toString() == "REC_STATE\r\n" }
        receive(socket, nmea("PSSAGE,REC,OFF,0"))
        Main.waitFor { view.v<TextView>(R.id.recordingStatusText).text.toString() == "Not recording to SD card" }

        Main.click(view, R.id.recordingButton)
        Main.waitFor { sent.append(sent(socket)).endsWith("REC_ON\r\n") }
        receive(socket, nmea("PSSAGE,REC,/LOG0001.UBX,2048"))
        Main.waitFor { view.v<TextView>(R.id.recordingStatusText).text.startsWith("Recording: LOG0001.UBX (") }
        assertEquals("Stop SD card recording", view.v<Button>(R.id.recordingButton).text.toString())
        Main.click(view, R.id.recordingButton)
        Main.waitFor { sent.append(sent(socket)).endsWith("REC_OFF\r\n") }

        Main.click(view, R.id.satellitesButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        Main.waitFor { sent.append(sent(socket)).endsWith("GNSS_GLO\r\n") }
    }

    @Test
    fun statusSkyplotAndCompassFollowTheReceiverAndTheSensors() {
        val socket = connectBluetooth("Generic NMEA")
        Main.nav(activity, R.id.nav_gps_status)
        val status = Main.panel(activity)!!.requireView()
        receive(socket, RMC, GGA, GSA, GSV, nmea("GLGSV,1,1,01,70,45,090,38"), GST)
        Main.waitFor { status.v<TextView>(R.id.gnssStatusText).text.contains("Vertical error: 3") }
        assertEquals("External GPS: GNSS Rover (00:11:22:33:44:55)", status.v<TextView>(R.id.deviceText).text.toString())
        val text = status.v<TextView>(R.id.gnssStatusText).text.toString()
        for (line in listOf("Fix: ${FixType.RtkFix.label}", "HDOP: 0.8", "VDOP: 1.4", "PDOP: 1.6", "Satellites: 4", "Satellites used: 12"))
            assertTrue(text, text.contains(line + "\n"))

        Main.nav(activity, R.id.nav_skyplot)
        val texts = ArrayList<String>()
        Main.panel(activity)!!.requireView().v<Skyplot>(R.id.skyplot).draw(object : Canvas(Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts.add(text) }
        })
        assertTrue(texts.toString(), texts.containsAll(listOf("G5", "G12", "G15", "R70")))

        // A compass made on this run's sensors: the phone lies flat with its top towards magnetic east.
        LocationSource::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }
        val field = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD).also { sensors.addSensor(it) }
        Main.nav(activity, R.id.nav_compass)
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity).setValues(floatArrayOf(0f, 0f, 9.81f)).build())
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(field).setValues(floatArrayOf(-20f, 0f, -40f)).build())
        Main.idle()
        assertEquals("Bearing: 90°", Main.panel(activity)!!.requireView().v<TextView>(R.id.txtCompassTitle).text.toString())
    }

    @Test
    fun theParserTakesWholeSentencesWithAValidChecksumFromTheActiveSource() {
        NmeaParser.setSource(LocationSource2.External)
        val gga = GGA
        NmeaParser.feed((gga.substringBefore('*') + "*00\r\n").toByteArray())
        NmeaParser.feed((gga.substringBefore('*') + "\r\n").toByteArray())
        NmeaParser.feed(nmea("GPGGA,101530.00,2742.0000,N").toByteArray())
        assertEquals(FixType.Invalid, NmeaParser.fixType)
        assertEquals(0.0, NmeaParser.latitude, 0.0)

        // Binary data between sentences, and a sentence split anywhere.
        val stream = byteArrayOf(0xB5.toByte(), 0x62, 0x24, 0x0A, 0x0D) + gga.toByteArray()
        for (chunk in stream.toList().chunked(7)) NmeaParser.feed(chunk.toByteArray())
        assertEquals(FixType.RtkFix, NmeaParser.fixType)
        assertEquals(27.7, NmeaParser.latitude, 1e-9)

        for ((quality, fix) in listOf(0 to FixType.Invalid, 1 to FixType.Single, 2 to FixType.DGPS, 5 to FixType.RtkFloat,
                9 to FixType.SBAS, 12 to FixType.Invalid)) {
            NmeaParser.feed(nmea("GNGGA,101531.00,3342.0000000,S,15118.0000000,W,$quality,08,1.1,12.0,M,20.0,M,,").toByteArray())
            assertEquals(fix, NmeaParser.fixType)
        }
        assertEquals(-33.7, NmeaParser.latitude, 1e-9)
        assertEquals(-151.3, NmeaParser.longitude, 1e-9)
        NmeaParser.feed(nmea("GNGSA,A,1,,,,,,,,,,,,,99.9,99.9,99.9,1").toByteArray())
        assertFalse(NmeaParser.hasGsaFix)
        NmeaParser.feed(GSA.toByteArray())
        assertTrue(NmeaParser.hasGsaFix)

        // Satellites change once a GSV group is complete.
        NmeaParser.feed((GSV + nmea("GPGSV,2,1,05,05,61,046,43,12,31,181,36,15,11,271,20,24,50,300,30")).toByteArray())
        assertEquals(setOf(5, 12, 15), NmeaParser.satellites.values.map { it.prn }.toSet())
        NmeaParser.feed(nmea("GPGSV,2,2,05,29,05,010,").toByteArray())
        assertEquals(setOf(5, 12, 15, 24, 29), NmeaParser.satellites.values.map { it.prn }.toSet())
        assertEquals(61, NmeaParser.satellites.values.first { it.prn == 5 }.elevation)

        // The phone's own source takes no receiver data.
        NmeaParser.setSource(LocationSource2.Internal)
        NmeaParser.feed(gga.toByteArray())
        assertEquals(FixType.Invalid, NmeaParser.fixType)
    }

    @Test
    fun aRefusedReceiverFailsTheConnection() {
        val view = openBluetooth()
        socket.let {
            shadowOf(it).setConnectException(IOException("Connection refused"))
            it.close()
        }
        pick(view, "Generic NMEA")
        Main.waitFor { ShadowToast.getTextOfLatestToast() == "GNSS Instrument Connection Failed!" }
        assertTrue(ShadowToast.showedToast("Connection refused"))
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertFalse(GnssConnectionService.isGnssConnected)
        assertEquals("Connect", view.v<Button>(R.id.btnConnect).text.toString())
    }

    @Test
    fun aLostStreamEndsTheConnectionAndThePhoneGpsTakesOver() {
        val socket = connectBluetooth("Generic NMEA")
        receive(socket, GGA)
        Main.waitFor { NmeaParser.fixType == FixType.RtkFix }
        shadowOf(socket).inputStreamFeeder.close()
        Main.waitFor { ShadowToast.getTextOfLatestToast() == "GNSS Instrument Connection Failed!" }
        assertTrue(ShadowToast.showedToast("Connection closed by the device"))
        assertFalse(GnssConnectionService.isGnssConnected)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertEquals(LocationSource2.Internal, NmeaParser.source)
        shadowOf(field<LocationManager>(LocationTracker, "locationManager")).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 27.5; longitude = 85.1; time = System.currentTimeMillis()
        })
        Main.idle()
        assertEquals(27.5, NmeaParser.latitude, 1e-9)
    }

    /** Fills the open instrument model dialog (null leaves a field as it is) and saves it. */
    private fun fillModel(name: String?, connect: String?, close: String?) {
        val dialog = dialog<InstrumentDialog>().requireDialog() as AlertDialog
        name?.let { dialog.findViewById<EditText>(R.id.txtName)!!.setText(it) }
        connect?.let { dialog.findViewById<EditText>(R.id.txtCC)!!.setText(it) }
        close?.let { dialog.findViewById<EditText>(R.id.txtDC)!!.setText(it) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Main.idle()
    }

    private inline fun <reified T> dialog() = activity.supportFragmentManager.fragments.filterIsInstance<T>().last()

    /** Opens the Bluetooth panel with one paired receiver, and returns the panel. */
    private fun openBluetooth(): View {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(device).setName("GNSS Rover")
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(adapter).setBondedDevices(setOf(device))
        shadowOf(adapter).setEnabled(true)
        activity = Main.start()
        Main.nav(activity, R.id.nav_gps_bluetooth)
        val fragment = Main.panel(activity) as GnssConnectionFragment
        assertEquals("GNSS Rover", fragment.deviceAdapter.getSelectedName())
        return fragment.requireView()
    }

    private val device: BluetoothDevice get() = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")

    /** The receiver's end of the serial link (Robolectric hands out one socket per test). */
    private val socket: BluetoothSocket get() = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

    private fun select(view: View, model: String) {
        val models = view.v<Spinner>(R.id.spnInstrumentModel)
        models.setSelection((0 until models.count).first { models.getItemAtPosition(it).toString() == model })
    }

    /** Picks the receiver and [model] in the panel, presses Connect, and starts the service. */
    private fun pick(view: View, model: String) {
        view.v<ListView>(R.id.lstDevices).performItemClick(null, 0, 0)
        select(view, model)
        Main.click(view, R.id.btnConnect)
        startService()
    }

    /** Connects the receiver with [model], and returns the receiver's socket. */
    private fun connect(view: View, model: String): BluetoothSocket {
        pick(view, model)
        Main.waitFor { GnssConnectionService.isGnssConnected }
        return socket
    }

    private fun connectBluetooth(model: String) = connect(openBluetooth(), model)

    /** What the program wrote to the receiver since the last call. */
    private fun sent(socket: BluetoothSocket): String {
        val sink = shadowOf(socket).outputStreamSink
        val out = StringBuilder()
        while (sink.available() > 0) out.append(sink.read().toChar())
        return out.toString()
    }

    /** The system's part: runs the service the panel started in the foreground. */
    private fun startService() {
        val intent = shadowOf(app).nextStartedService
        assertEquals(GnssConnectionService::class.java.name, intent.component!!.className)
        service = Robolectric.buildService(GnssConnectionService::class.java, intent).create().startCommand(0, 1)
    }

    private fun receive(socket: BluetoothSocket, vararg sentences: String) {
        val feeder = shadowOf(socket).inputStreamFeeder
        feeder.write(sentences.joinToString("").toByteArray())
        feeder.flush()
    }

    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(obj: Any, name: String): T {
        var c: Class<*>? = obj.javaClass
        while (c != null) {
            try {
                return c.getDeclaredField(name).apply { isAccessible = true }.get(obj) as T
            } catch (e: NoSuchFieldException) {
                c = c.superclass
            }
        }
        error(name)
    }

    private val casterStarted = lazy { Caster("surveyor", "secret") }
    private val caster by casterStarted

    @After
    fun closeCaster() {
        GnssConnectionService.ntripClient?.disconnect()
        if (casterStarted.isInitialized()) caster.server.close()
    }

    /** An NTRIP caster on this machine: a source table, a mount point for [user], RTCM after the rover's GGA. */
    class Caster(user: String, password: String) : Thread() {
        val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        val address: String = server.inetAddress.hostAddress!!
        val port = server.localPort
        val requests = CopyOnWriteArrayList<String>()
        val ggas = CopyOnWriteArrayList<String>()
        @Volatile var live: Socket? = null
        private val auth = "Authorization: Basic " + java.util.Base64.getEncoder().encodeToString("$user:$password".toByteArray())

        init {
            isDaemon = true
            start()
        }

        override fun run() {
            while (true) {
                val client = try { server.accept() } catch (e: IOException) { return }
                Thread { serve(client) }.apply { isDaemon = true }.start()
            }
        }

        private fun serve(client: Socket) = client.use {
            val input = client.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            val out = client.getOutputStream()
            val head = generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.joinToString("\n")
            requests.add(head)
            when {
                head.startsWith("GET / ") -> out.write(("SOURCETABLE 200 OK\r\nContent-Type: text/plain\r\n\r\n" +
                    "STR;NEAR;Kathmandu;RTCM 3.2;1005(10),1077(1);2;GPS;NET;NPL;27.70;85.30;1;0;sNTRIP;none;B;N;9600;\r\n" +
                    "STR;FAR;Pokhara;RTCM 3.2;1005(10),1077(1);2;GPS;NET;NPL;28.20;83.98;1;0;sNTRIP;none;B;N;9600;\r\n" +
                    "ENDSOURCETABLE\r\n").toByteArray())
                !head.contains(auth) -> out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".toByteArray())
                else -> {
                    live = client
                    out.write("ICY 200 OK\r\n".toByteArray())
                    out.flush()
                    ggas.add(input.readLine() ?: return@use)
                    out.write(FRAME_1007)
                    out.flush()
                    while (true) ggas.add(input.readLine() ?: break)
                }
            }
        }

        companion object {
            /** RTCM 3 message 1007: station 0, antenna descriptor "TRM57971.00", setup 0. */
            val FRAME_1007: ByteArray = run {
                val name = "TRM57971.00".toByteArray()
                val payload = byteArrayOf(0x3E, 0xF0.toByte(), 0x00, name.size.toByte()) + name + 0
                val frame = byteArrayOf(0xD3.toByte(), 0, payload.size.toByte()) + payload
                var crc = 0
                for (b in frame) {
                    crc = crc xor ((b.toInt() and 0xFF) shl 16)
                    repeat(8) { crc = (crc shl 1).let { if (it and 0x1000000 != 0) it xor 0x1864CFB else it } }
                }
                frame + byteArrayOf((crc shr 16).toByte(), (crc shr 8).toByte(), crc.toByte())
            }
        }
    }

    companion object {
        fun nmea(body: String) = "$" + body + "*" + String.format(Locale.US, "%02X", body.fold(0) { s, c -> s xor c.code }) + "\r\n"

        private fun utc(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

        // 27°42'N 85°18'E, RTK fixed, 1300.5 m above the geoid, which lies 30 m below the ellipsoid; the time is now.
        val GGA get() = nmea("GPGGA,${utc("HHmmss.SSS")},2742.0000000,N,08518.0000000,E,4,12,0.8,1300.500,M,-30.000,M,1.0,0000")
        val RMC get() = nmea("GPRMC,${utc("HHmmss.SSS")},A,2742.0000000,N,08518.0000000,E,1.944,90.0,${utc("ddMMyy")},,,D")
        val GSA = nmea("GNGSA,A,3,05,12,15,,,,,,,,,,1.6,0.8,1.4,1")
        val GSV = nmea("GPGSV,1,1,03,05,60,045,42,12,30,180,35,15,10,270,")
        val GST get() = nmea("GPGST,${utc("HHmmss.SSS")},0.5,0.012,0.008,30.0,0.010,0.020,0.030")
    }
}
