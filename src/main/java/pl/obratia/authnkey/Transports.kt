/*
 * Two FidoTransport implementations hide the framing, so one transceive call sends a whole CTAP2
 * request and returns the whole answer. NfcTransport wraps the bytes in APDUs and gathers chained
 * answers; UsbTransport splits them into 64-byte packets on a channel and reassembles the reply.
 * Each has an init that reports success as a Boolean instead of throwing. Only UsbTransport's
 * isConnected depends on init; NfcTransport's follows the tag connection.
 */
package pl.obratia.authnkey

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.nfc.tech.IsoDep
import java.io.ByteArrayOutputStream
import java.security.SecureRandom

// Carries CTAP2 commands (command byte and CBOR) to a key and brings back its status byte and CBOR.
interface FidoTransport {
    val isConnected: Boolean
    fun transceive(command: ByteArray): ByteArray
    fun close()
}

// ISO 7816 APDUs over NFC: the FIDO applet selected, CTAP2 in NFCCTAP_MSG, long answers through GET RESPONSE.
class NfcTransport(val isoDep: IsoDep) : FidoTransport {
    override val isConnected get() = isoDep.isConnected

    /**
     * Any exception, including a status word other than 9000 or 61xx, turns into false.
     */
    fun init() = runCatching { apdu(byteArrayOf(0, 0xA4.toByte(), 4, 0, 8) + AID + 0) }.isSuccess

    override fun transceive(command: ByteArray): ByteArray {
        val n = command.size
        // Short form under 256 bytes, e.g. 10 bytes gives Lc 0A. Otherwise the extended form is a
        // zero byte and a two-byte length, e.g. 300 gives 00 01 2C.
        val header = if (n < 256) byteArrayOf(0x80.toByte(), 0x10, 0, 0, n.toByte())
        else byteArrayOf(0x80.toByte(), 0x10, 0, 0, 0, (n shr 8).toByte(), n.toByte())
        // Le is one zero byte in short form and two in extended form, which asks for as much as
        // the card will send.
        return apdu(header + command + ByteArray(if (n < 256) 1 else 2))
    }

    private fun apdu(command: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        var response = isoDep.transceive(command)
        while (true) {
            // The last two bytes of each answer are the status word and are not kept as data.
            out.write(response, 0, response.size - 2)
            val sw1 = response[response.size - 2].toInt() and 0xff
            val sw2 = response[response.size - 1]
            if (sw1 == 0x90 && sw2.toInt() == 0) return out.toByteArray()
            // Any other status throws IllegalStateException with the word in hex, e.g. "SW 6A82".
            check(sw1 == 0x61) { "SW %02X%02X".format(sw1, sw2) }
            // 61xx means more data is waiting; sw2 becomes the Le of GET RESPONSE, and the next
            // pass appends that answer.
            response = isoDep.transceive(byteArrayOf(0, 0xC0.toByte(), 0, 0, sw2))
        }
    }

    override fun close() = isoDep.close()

    companion object {
        val AID = byteArrayOf(0xA0.toByte(), 0, 0, 6, 0x47, 0x2F, 0, 1)
    }
}

// CTAPHID over 64-byte HID reports: INIT gives the channel, CBOR carries CTAP2, KEEPALIVE is waited through.
class UsbTransport(
    val connection: UsbDeviceConnection, val iface: UsbInterface, val inEp: UsbEndpoint, val outEp: UsbEndpoint,
    val others: List<UsbInterface>
) : FidoTransport {
    /**
     * All ones until init reads the assigned channel; every packet starts with these four bytes,
     * and replies on other channels are dropped.
     */
    private var channel = byteArrayOf(-1, -1, -1, -1)
    /**
     * True only after init succeeds and false again after close; CtapClient.send checks it.
     */
    override var isConnected = false

    fun init() = runCatching {
        // The key echoes the nonce in the reply's first 8 bytes, which ties the reply to this
        // request; bytes 8 to 11 are the new channel.
        val nonce = ByteArray(8).also { SecureRandom().nextBytes(it) }
        val response = transact(0x86, nonce)
        check(response.copyOf(8).contentEquals(nonce))
        channel = response.copyOfRange(8, 12)
        isConnected = true
    }.isSuccess

    override fun transceive(command: ByteArray) = transact(0x90, command)

    private fun transact(command: Int, data: ByteArray): ByteArray {
        var sent = 0
        var seq = 0
        do {
            // The first packet carries the command with its top bit set and a big-endian 16-bit
            // length, 7 header bytes; later packets carry a sequence number from 0, 5 header
            // bytes.
            val packet = channel + if (sent == 0) byteArrayOf((command or 0x80).toByte(), (data.size shr 8).toByte(), data.size.toByte()) else byteArrayOf(seq++.toByte())
            // So the first packet holds up to 57 data bytes and each later one 59; 100 bytes go as
            // 57 then 43.
            val chunk = data.copyOfRange(sent, minOf(data.size, sent + 64 - packet.size))
            sent += chunk.size
            // copyOf(64) pads the last packet with zeros, and the do-while sends one packet even
            // for empty data.
            check(connection.bulkTransfer(outEp, (packet + chunk).copyOf(64), 64, TIMEOUT) == 64) { "USB write failed" }
        } while (sent < data.size)
        val out = ByteArrayOutputStream()
        var length = -1
        val packet = ByteArray(64)
        // length stays -1 until the first packet of the reply arrives, then reading continues
        // until that many bytes are gathered.
        while (length < 0 || out.size() < length) {
            check(connection.bulkTransfer(inEp, packet, 64, TIMEOUT) > 0) { "USB read failed" }
            if (!packet.copyOf(4).contentEquals(channel)) continue
            if (length < 0) {
                val cmd = packet[4].toInt() and 0x7f
                // A packet with this command is skipped without setting length, so the wait goes
                // on; each read still has TIMEOUT, so 5 silent seconds end in "USB read failed".
                if (cmd == 0x3B) continue
                check(cmd != 0x3F) { "CTAPHID error ${packet[7]}" }
                // For example, bytes 01 2C mean 300: 57 from this packet, then 59, 59, 59, 59 and
                // 7 from continuations.
                length = ((packet[5].toInt() and 0xff) shl 8) or (packet[6].toInt() and 0xff)
                out.write(packet, 7, minOf(57, length))
            } else out.write(packet, 5, minOf(59, length - out.size()))
        }
        return out.toByteArray()
    }

    /**
     * The extra interfaces in others are released with iface before the connection closes.
     */
    override fun close() {
        (others + iface).forEach { connection.releaseInterface(it) }
        connection.close()
        isConnected = false
    }

    companion object {
        /**
         * Milliseconds allowed for each bulk transfer, in either direction.
         */
        const val TIMEOUT = 5000
    }
}
