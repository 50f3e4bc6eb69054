/*
 * States of the RTCM frame parser, visited in declared order.
 */
package app.gnss

enum class RtcmParseState {
    Preamble,
    Length,
    Message,
    CRC
}
