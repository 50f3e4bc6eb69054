package np.com.softwel.nwash_cu

import android.Manifest
import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import app.gnss.FixType
import app.gnss.LocationSource2
import app.gnss.LocationTracker
import app.gnss.NmeaParser
import app.gnss.UsbInstrumentConnection
import app.gnss.recording.GnssConnectionFragment
import np.com.softwel.nwash_cu.gps.GnssConnectionService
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
import java.util.Locale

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
        assertFalse(activity.findViewById<com.google.android.material.navigation.NavigationView>(R.id.navView)!!.menu
            .findItem(R.id.nav_gps_ntrip).isVisible)
        assertEquals("Connect", panel.v<Button>(R.id.btnConnect).text.toString())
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
            "1.0", arrayOf(config), "", false, false, false, false, false).build(null)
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

    /** Opens the Bluetooth panel, picks the paired receiver and [model], connects, and returns the receiver's socket. */
    private fun connectBluetooth(model: String, before: () -> Unit = {}): BluetoothSocket {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("GNSS Rover")
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(adapter).setBondedDevices(setOf(device))
        shadowOf(adapter).setEnabled(true)
        activity = Main.start()
        Main.nav(activity, R.id.nav_gps_bluetooth)
        val fragment = Main.panel(activity) as GnssConnectionFragment
        val view = fragment.requireView()
        val list = view.v<ListView>(R.id.lstDevices)
        assertEquals("GNSS Rover", fragment.deviceAdapter.getSelectedName())
        list.performItemClick(null, 0, 0)
        val models = view.v<android.widget.Spinner>(R.id.spnInstrumentModel)
        models.setSelection((0 until models.count).first { models.getItemAtPosition(it).toString() == model })
        before()
        Main.click(view, R.id.btnConnect)
        startService()
        val connection = GnssConnectionService.instrument!!.connection
        val socket = field<BluetoothSocket>(field<Any>(connection, "connection"), "socket")
        Main.waitFor { GnssConnectionService.isGnssConnected }
        Main.idle()
        return socket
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

    companion object {
        fun nmea(body: String) = "$" + body + "*" + String.format(Locale.US, "%02X", body.fold(0) { s, c -> s xor c.code }) + "\r\n"

        // 27°42'N 85°18'E, RTK fixed, 1300.5 m above the geoid, which lies 30 m below the ellipsoid.
        val GGA = nmea("GPGGA,101530.00,2742.0000000,N,08518.0000000,E,4,12,0.8,1300.500,M,-30.000,M,1.0,0000")
        val RMC = nmea("GPRMC,101530.00,A,2742.0000000,N,08518.0000000,E,1.944,90.0,131224,,,D")
        val GSA = nmea("GNGSA,A,3,05,12,15,,,,,,,,,,1.6,0.8,1.4,1")
        val GSV = nmea("GPGSV,1,1,03,05,60,045,42,12,30,180,35,15,10,270,")
        val GST = nmea("GPGST,101530.00,0.5,0.012,0.008,30.0,0.010,0.020,0.030")
    }
}
