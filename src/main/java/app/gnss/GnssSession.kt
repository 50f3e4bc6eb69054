/*
 * Drives one receiver over a GnssConnection using an InstrumentModel's command lists, and builds
 * the shared list of instrument models. connect opens the link on the caller's thread, while start
 * and disconnect send the model's command lines on a new background thread with a 150 ms pause
 * after each line. disconnect closes the link only after its last line has gone out. The height
 * value lives in NmeaParser, so every session shares it rather than holding its own.
 * populateModels must run before anything reads InstrumentModels.models.
 */
package app.gnss

import java.io.IOException

class GnssSession(val connection: GnssConnection, val model: InstrumentModel, hgt: Double) {

    /**
     * Writes through to NmeaParser.seaLevelOffset, so setting it on any session changes the value
     * every session reads.
     */
    var height: Double
        get() = NmeaParser.seaLevelOffset
        set(value: Double) {
            NmeaParser.seaLevelOffset = value
        }

    /**
     * Goes through the setter, so creating a session overwrites the shared offset with hgt.
     */
    init {
        height = hgt
    }

    /**
     * Runs on a worker thread; the link is closed only after every close line has been sent and
     * its pause has passed.
     */
    private fun sendCloseCommands() {
        for (comm in model.closeCommands) {
            connection.sendLine(comm)
            try {
                // Pauses 150 ms after each line, so three lines take about 450 ms before
                // disconnect is called.
                Thread.sleep(150)
            } catch (e: InterruptedException) {
                // An interrupt is only logged; the loop goes on with the next line and still
                // closes the link.
                e.printStackTrace()
            }

        }
        connection.disconnect()
    }

    /**
     * Same pacing as the close loop, but the link stays open afterwards.
     */
    private fun sendConnectCommands() {
        for (comm in model.connectCommands) {
            connection.sendLine(comm)
            try {
                Thread.sleep(150)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Blocks the calling thread and lets an IOException from the connection reach the caller.
     */
    @Throws(IOException::class)
    fun connect() {
        connection.connect()
    }

    /**
     * Sends the model's close commands, then closes the connection.
     */
    fun disconnect() = sendCloseCommandsAsync()

    /**
     * Sends the model's connect commands again, so the receiver is streaming before a recording
     * starts.
     */
    fun start() = sendConnectCommandsAsync()

    /**
     * Single receiver commands (e.g. REC_ON), each sent as one line.
     */
    val commands = Commands()

    /**
     * Sends one line at once on the caller's thread, with no pause and no lookup in the model.
     */
    inner class Commands {
        fun sendCommand(command: String) {
            connection.sendLine(command)
        }
    }

    /**
     * Starts a new thread on each call, so two quick calls can interleave their lines on the same
     * connection.
     */
    fun sendCloseCommandsAsync() {
        object : Thread() {
            override fun run() {
                sendCloseCommands()
            }
        }.start()
    }

    /**
     * Returns at once; the connect lines reach the link over the following pauses.
     */
    fun sendConnectCommandsAsync() {
        object : Thread() {
            override fun run() {
                sendConnectCommands()
            }
        }.start()
    }

    companion object controller {
        /**
         * Clears the registry first, so a second call rebuilds the list instead of duplicating it.
         * Built-in models are added first and profiles from the file after them, so built-ins keep
         * the front positions.
         */
        fun populateModels() {
            InstrumentModels.models.clear()
            val uniCloseCommands = ArrayList<String>()
            uniCloseCommands.add("SSSSSSSSSS")
            uniCloseCommands.add("setNMEAOutput, Stream1+Stream2+Stream3+Stream4+Stream5+Stream6+Stream7+Stream9+Stream10, none, none, off")
            uniCloseCommands.add("setSBFOutput, Stream1+Stream2+Stream3+Stream4+Stream5+Stream6+Stream8+Stream9+Stream10, none, none, off")
            uniCloseCommands.add("setDataInOut, COM3, CMD, NMEA")
            uniCloseCommands.add("sno,stream9,COM3,GGA+GSA+GSV+RMC+GST,msec500")
            uniCloseCommands.add("setDataInOut, COM3, RTCMv3, NMEA")
            val uniConnectCommands = ArrayList<String>()
            uniConnectCommands.add("SSSSSSSSSS")
            uniConnectCommands.add("setDatainOut, COM3, CMD, NMEA")
            val gr53CloseCommands = ArrayList<String>()
            gr53CloseCommands.add("SSSSSSSSSS")
            gr53CloseCommands.add("setNMEAOutput, Stream1+Stream2+Stream3+Stream4+Stream5+Stream6+Stream7+Stream9+Stream10, none, none, off")
            gr53CloseCommands.add("setSBFOutput, Stream1+Stream2+Stream3+Stream4+Stream5+Stream6+Stream8+Stream9+Stream10, none, none, off")
            gr53CloseCommands.add("setNMEAVersion, v4x")
            gr53CloseCommands.add("setDataInOut, BT01, CMD, NMEA")
            gr53CloseCommands.add("setDataInOut, USB1, CMD, NMEA")
            gr53CloseCommands.add("sno,stream8,BT01,GGA+GSA+GSV+RMC+GST,msec500")
            gr53CloseCommands.add("sno,stream9,USB1,GGA+GSA+GSV+RMC+GST,msec500")
            val gr53OpenCommands = ArrayList<String>()

            // The arguments after the two command lists are isDefault, ntripRtkCompatible and
            // usesBLE. Built-ins pass isDefault true, so saveModels never writes them. Null lists
            // become empty lists, so these models send nothing on start or disconnect.
            InstrumentModels.models.add(InstrumentModel("Geode", null, null, true))
            InstrumentModels.models.add(InstrumentModel("u-blox RTK", null, null, true, true))
            InstrumentModels.models.add(InstrumentModel("Generic NMEA", null, null, true))
            InstrumentModels.models.add(InstrumentModel("SparkFun RTK Surveyor", null, null, true, true))
            // All three flags are true here; the Bluetooth LE generic entry below sets usesBLE but
            // leaves ntripRtkCompatible false.
            InstrumentModels.models.add(InstrumentModel("SW Maps GNSS", null, null, true, true, true))

            InstrumentModels.models.add(
                        InstrumentModel(
                                "Pentax G3100",
                                uniCloseCommands,
                                uniConnectCommands,
                                true, true)
            )
            InstrumentModels.models.add(
                        InstrumentModel(
                                "Topcon GR3/GR5",
                                arrayListOf("em,,/msg/nmea/{GGA,GSA,RMC,GSV}"),
                                arrayListOf("dm,,nmea/GGA,nmea/GSA,nmea/RMC,nmea/GSV"),
                                true)
            )
            InstrumentModels.models.add(
                        InstrumentModel(
                                "Septentrio",
                                gr53CloseCommands,
                                gr53OpenCommands,
                                true)
                )

            InstrumentModels.models.add(InstrumentModel("Generic NMEA  (Bluetooth LE)", null, null, true, false, true))
            // Profiles read from the file are always non-default and get false for both the NTRIP
            // and BLE flags, because the file holds only names and commands.
            InstrumentModels.models.addAll(InstrumentModel.loadModels())
            // Runs only once the list is complete, with both built-ins and loaded profiles in it.
            InstrumentPreferences.load()
        }

        /**
         * Runs once the app folders exist, since user profiles are read from them.
         */
        fun start() = populateModels()
    }
}
