/*
 * Singleton that, while enabled, scans incoming bytes for RTCM3 frames and uses antenna
 * descriptors to choose the current antenna from a list read from the antennas.csv asset on first
 * use. feedBytes hands bytes one at a time to a four-state parser; each complete frame becomes an
 * RtcmMessage, and types 1007 and 1008 go to handleAntennaMessage, which sets currentAntenna and
 * notifies NtripSettingsListeners. Parser state persists between calls, so a frame may span
 * several buffers.
 */
package app.gnss

import android.util.Log

import java.io.BufferedReader
import java.io.InputStreamReader

import np.com.softwel.nwash_cu.App

object NtripSettings {

    private var state = RtcmParseState.Preamble;
    private var payloadLength = 0;
    private var bytesRead = 0;
    private val messageBuffer = ArrayList<Byte>()
    public val nullAntenna = AntennaModel("ADVNULLANTENNA", "G01", 0.0, 0.0, 0.0)
    public var currentAntenna = nullAntenna;
    val receiverNames = arrayOf("u-blox RTK", "SparkFun RTK Surveyor", "SW Maps GNSS")
    private val antennaList = ArrayList<AntennaModel>()
    private val listeners = ArrayList<NtripSettingsListener>()

    public var isEnabled = false
    private set;

    fun handleAntennaMessage(msg: RtcmMessage) {

        // 1008 frames also reach here from feed, but this check drops them.
        if (msg.type != 1007) {
            return;
        }

        if (msg.bytes.size < 7) {
            return;
        }
        // Byte 6 follows the 3-byte header and the 12-bit type and station fields, and holds the
        // descriptor length. As a signed Byte it is negative above 127, which the check below
        // rejects.
        val printableSize = msg.bytes[6]
        Log.e("RTCM", "1007 Ant ID Length: $printableSize");
        // Descriptor must lie within the payload (frame ends with a 3-byte CRC)
        if (printableSize < 0 || 7 + printableSize > msg.bytes.size - 3) {
            return;
        }
        // Each byte becomes one character, so a length of 20 reads frame bytes 7 through 26 and
        // needs a frame of at least 30 bytes.
        var antName = "";
        for (i in 0 until printableSize) {
            antName += msg.bytes[7 + i].toChar();
        }
        Log.e("RTCM", "Antenna Model $antName");
        // The lookup runs only when the name changes, and an unknown name falls back to
        // nullAntenna. Listeners are still notified on every accepted 1007 frame.
        if(currentAntenna.Name != antName) {
            val antenna = findAntenna(antName);
            currentAntenna = antenna ?: nullAntenna;
        }
        for(listener in listeners){
            try {
                listener.onAntennaChanged();
            } catch (ex: Exception) {
                ex.printStackTrace();
            }
        }
    }

    fun findAntenna(name: String): AntennaModel?{
        // Names match ignoring case. Among the matches, one whose frequency label ends in 01 wins,
        // for example G01 over G02; otherwise the first in file order is used.
        val options = antennaList.filter { a ->
                a.Name.equals(name, true);
        };
        return options.firstOrNull{ a ->
            a.Frequency.endsWith("01");
        } ?: options.firstOrNull();
    }

    // RTCM3 frame: 0xD3 preamble, 10-bit payload length, payload, 3-byte CRC
    fun feed(b: Byte) {
        if (state == RtcmParseState.Preamble) {
            if (b.toUByte().toInt() != 0xD3)
            {
                return;
            }
            messageBuffer.clear();
            messageBuffer.add(b);
            state = RtcmParseState.Length;
        } else if (state == RtcmParseState.Length) {

            messageBuffer.add(b);
            if (messageBuffer.size >= 3) {

                state = RtcmParseState.Message;
                // The length is the low 10 bits of bytes 1 and 2. For example, 0x01 0x2C gives
                // 0x12C, which is 300.
                val b0 = messageBuffer[1].toUByte().toInt()
                val b1 = messageBuffer[2].toUByte().toInt()
                payloadLength = (b0 shl 8) or b1;
                payloadLength = payloadLength and 0x03FF
                bytesRead = 0;
                // An empty payload skips straight to collecting the CRC bytes.
                if (payloadLength == 0) {
                    state = RtcmParseState.CRC;
                }

            }

        } else if (state == RtcmParseState.Message) {
            messageBuffer.add(b);
            bytesRead++;

            if (bytesRead == payloadLength) {
                state = RtcmParseState.CRC;
            }

        } else if (state == RtcmParseState.CRC) {
            messageBuffer.add(b);

            // The frame is complete at 3 header bytes, the payload and 3 CRC bytes, so a 300-byte
            // payload finishes at 306 bytes.
            if (messageBuffer.size == payloadLength + 6) {
                state = RtcmParseState.Preamble;
                // The message wraps the shared buffer itself and is handled right here, before the
                // next preamble clears that buffer.
                val msg = RtcmMessage(messageBuffer);
                Log.e("RTCM", "RTCM Message " + msg.type)

                if (msg.type == 1007 || msg.type == 1008) {
                    handleAntennaMessage(msg);
                }
            }
        }

    }

    fun feedBytes(msg: ByteArray) {
        // While disabled, bytes are dropped without touching parser state, so a frame in progress
        // resumes after re-enabling.
        if (!isEnabled) {
            return
        }
        for (b in msg) {
            feed(b);
        }
    }

    fun loadAntennas() {
        val assets = App.Companion.getContext().assets
        val inputStream = assets.open("antennas.csv")
        val reader = BufferedReader(InputStreamReader(inputStream))
        while (true) {

            val line = reader.readLine() ?: break
            // Each line needs at least five comma-separated fields with numbers in the last three;
            // otherwise the parse throws.
            val parts = line.split(",")
            antennaList.add(
                AntennaModel(
                    parts[0],
                    parts[1],
                    parts[2].toDouble(),
                    parts[3].toDouble(),
                    parts[4].toDouble()
                )
            )

        }

        reader.close()
    }

    fun addListener(listener: NtripSettingsListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: NtripSettingsListener){
        listeners.remove(listener);
    }

    internal fun setEnabled(enabled: Boolean){
        isEnabled = enabled;
    }

    private var sendGga = false

    fun isSendGga(): Boolean = sendGga

    fun setSendGga(send: Boolean) {
        sendGga = send
    }


    interface NtripSettingsListener {
        fun onAntennaChanged();
    }

    init {
        // Runs on first access to the object, so the asset must be readable before any use.
        loadAntennas();
    }
}
