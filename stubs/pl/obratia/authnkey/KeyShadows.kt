// Stand-ins for the NFC tag and USB link to a key: Robolectric shadows that hand the app's ISO 7816 APDUs and
// CTAPHID packets to StandInKey.current and return its answers.
package pl.obratia.authnkey

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(IsoDep::class)
class ShadowKeyIsoDep : ShadowIsoDep() {
    @Implementation
    public override fun transceive(data: ByteArray): ByteArray = StandInKey.current!!.apdu(data)
}

@Implements(UsbDeviceConnection::class)
class ShadowKeyUsb : ShadowUsbDeviceConnection() {
    private val replies = ArrayDeque<ByteArray>()

    @Implementation
    public override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            replies.addAll(StandInKey.current!!.hid(buffer.copyOf(length)))
            return length
        }
        // An IN read with no queued reply returns -1 at once and ignores timeout, where a real
        // connection waits up to timeout milliseconds.
        val reply = replies.removeFirstOrNull() ?: return -1
        reply.copyInto(buffer)
        return reply.size
    }
}
