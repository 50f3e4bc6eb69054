package app.gnss

class RtcmMessage(msg: ArrayList<Byte>)  {
    public val bytes = msg;
    public val type: Int;

    init {
        // Message number is the first 12 bits after the 3-byte header
        var messageType = (msg[3].toUByte().toInt() shl 4);
        // Example: 0x3E then 0xFx gives 0x3E0 | 0xF = 1007.
        messageType = messageType or (msg[4].toUByte().toInt() ushr 4);

        type = messageType;
    }
}
