/*
 * Collects several unrelated helpers. It logs ProfileInstaller diagnostic and result codes, and it
 * deletes text around the cursor so that emoji spans are removed whole. It also builds a
 * straight-line Path, reads a user name from a JSON request, and opens FIDO authenticator
 * transports over NFC (ISO-DEP) or USB HID. Both connect methods follow the same order: open the
 * low-level channel, wrap it in a transport, run the transport's init on Dispatchers.IO, then
 * close it and throw if init returns false. The only instance state is classId; the value 19 turns
 * off logging in both ProfileInstaller callbacks.
 */
package androidx.transition

import android.graphics.Path
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.util.Log
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import androidx.emoji2.text.TypefaceEmojiSpan
import androidx.profileinstaller.ProfileInstaller
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pl.obratia.authnkey.AuthnkeyError
import pl.obratia.authnkey.CTAP
import pl.obratia.authnkey.NfcTransport
import pl.obratia.authnkey.UsbTransport

/**
 * classId is fixed at construction and is read only by the two logging callbacks; 19 silences
 * them, and any other value logs.
 */
class TransitionHelper(@JvmField val classId: Int) :
    MenuPresenter.Callback,
    ProfileInstaller.DiagnosticsCallback {
    /**
     * These callbacks are no-ops; onOpenSubMenu returns false, so a submenu request is not handled
     * here.
     */
    private fun onDiagnosticReceivedFromInstaller() {}
    private fun onResultReceivedFromInstaller(op: Int, data: Any?) {}
    override fun onOpenSubMenu(menu: MenuBuilder): Boolean { return false }
    override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {}
    fun onScrollLimit(deltaX: Int, deltaY: Int, hasStartEdge: Int, isCumulative: Boolean) {}
    fun onScrollProgress(deltaX: Int, deltaY: Int, crossStart: Int, crossEnd: Int) {}

    /**
     * Always sets classId to 7. An empty userId makes require throw IllegalArgumentException, and
     * the userId itself is not stored.
     */
    constructor(userId: CharSequence) : this(7) {
        require(userId.isNotEmpty()) { "userId should not be empty" }
    }

    /**
     * Both code and data are ignored; with any classId other than 19, every call logs the same
     * fixed message.
     */
    override fun onDiagnosticReceived(code: Int, data: Any?) {
        when (classId) {
            19 -> {}
            else -> {
            Log.d(TAG_PROFILE_INSTALLER, "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
        }
        }
    }

    companion object {
        /**
         * Starts as null, and nothing in this class assigns it.
         */
        @JvmField
        var DEFAULT: TransitionHelper? = null

        @JvmStatic
        fun fromCode(code: Int): CTAP.Error? {
            // Returns the entry of CTAP.Error.byCode for this numeric code.
            return CTAP.Error.byCode[code]
        }

        /**
         * Acts only on a non-null editable with a collapsed selection and non-negative lengths. It
         * widens the target range to cover every TypefaceEmojiSpan it touches, deletes that range
         * and returns true; if no emoji span is found, it changes nothing and returns false.
         */
        @JvmStatic
        fun handleDeleteSurroundingText(inputConnection: android.view.inputmethod.InputConnectionWrapper, editable: android.text.Editable?, beforeLength: Int, afterLength: Int, inCodePoints: Boolean): Boolean {
            if (editable != null && beforeLength >= 0 && afterLength >= 0) {
                val selectionStart: Int = android.text.Selection.getSelectionStart(editable)
                val selectionEnd: Int = android.text.Selection.getSelectionEnd(editable)
                // A -1 from Selection means no selection is set; a non-empty selection is not
                // handled here.
                if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
                    var startIndex: Int

                    var endIndex: Int
                    // In code-point mode a surrogate pair counts as one unit, and a broken pair on
                    // either side makes the walk return -1, so the method returns false.
                    if (inCodePoints) {
                        var charsToDelete: Int = Math.max(beforeLength, 0)
                        val previousIndex: Int = getPreviousCodePointIndex(charsToDelete, selectionStart, editable.length, editable)
                        charsToDelete = Math.max(afterLength, 0)
                        endIndex = getNextCodePointIndex(charsToDelete, selectionEnd, editable.length, editable)
                        if (previousIndex == -1 || endIndex == -1) {
                            return false
                        } else {
                            startIndex = previousIndex
                        }
                    } else {
                        // In character mode the range is clamped to the text; for example, cursor
                        // 3 with beforeLength 5 gives start 0.
                        startIndex = Math.max(selectionStart - beforeLength, 0)
                        endIndex = Math.min(selectionEnd + afterLength, editable.length)
                    }
                    // Collects every emoji span that overlaps the computed range, not only spans
                    // that lie fully inside it.
                    val spans: Array<TypefaceEmojiSpan>? = editable.getSpans(startIndex, endIndex, TypefaceEmojiSpan::class.java)
                    if (spans != null && spans.size > 0) {
                        for (span in spans) {
                            val nsp: Int = editable.getSpanStart(span)
                            val nep: Int = editable.getSpanEnd(span)
                            // Widening example: a range of 4..5 touching an emoji span at 3..5
                            // becomes 3..5, so the emoji is deleted whole rather than split.
                            startIndex = Math.min(nsp, startIndex)
                            endIndex = Math.max(nep, endIndex)
                        }
                        // Clamps once more, because span bounds from the editable are used as they
                        // come.
                        startIndex = Math.max(startIndex, 0)
                        endIndex = Math.min(endIndex, editable.length)
                        // The batch edit groups the deletion so the connection reports it as one
                        // change.
                        inputConnection.beginBatchEdit()
                        editable.delete(startIndex, endIndex)
                        inputConnection.endBatchEdit()
                        return true
                    }
                }
            }
            return false
        }

        // Walks forward over the given number of code points; -1 on an invalid range or a broken surrogate pair.
        private fun getNextCodePointIndex(maxDeleteCodePoints: Int, initialIndex: Int, inputLength: Int, inputString: CharSequence): Int {
            if (initialIndex < 0 || inputLength < initialIndex || maxDeleteCodePoints < 0) {
                return -1
            }
            var index = initialIndex
            var dropCodePoints = maxDeleteCodePoints
            var encounteredHighSurrogate = false
            // Trace on "a😀b" (a, high, low, b) from index 1 for one code point: the high surrogate
            // sets the flag at index 2, the low one consumes the point, and the result is 3.
            while (true) {
                if (dropCodePoints == 0) {
                    return index
                }
                if (index >= inputLength) {
                    // Running off the end returns inputLength even if code points remain, so an
                    // oversized request deletes to the end; ending just after a lone high
                    // surrogate gives -1.
                    return if (encounteredHighSurrogate) -1 else inputLength
                }
                val currentChar: Char = inputString[index]
                if (encounteredHighSurrogate) {
                    if (!Character.isLowSurrogate(currentChar)) {
                        return -1
                    }
                    dropCodePoints--
                    index++
                    encounteredHighSurrogate = false
                } else if (!Character.isSurrogate(currentChar)) {
                    dropCodePoints--
                    index++
                } else if (Character.isLowSurrogate(currentChar)) {
                    // A low surrogate with no high surrogate before it is a broken pair.
                    return -1
                } else {
                    index++
                    encounteredHighSurrogate = true
                }
            }
        }

        // Walks back over the given number of code points; -1 on an invalid range or a broken surrogate pair.
        private fun getPreviousCodePointIndex(maxDeleteCodePoints: Int, initialIndex: Int, inputLength: Int, inputString: CharSequence): Int {
            if (initialIndex < 0 || inputLength < initialIndex || maxDeleteCodePoints < 0) {
                return -1
            }
            var index = initialIndex
            var dropCodePoints = maxDeleteCodePoints
            var encounteredLowSurrogate = false
            while (true) {
                if (dropCodePoints == 0) {
                    return index
                }
                // The index is decremented before reading because initialIndex points just after
                // the character to remove.
                index--
                if (index < 0) {
                    // Reaching the start returns 0 even if code points remain, unless a low
                    // surrogate is still waiting for its high half.
                    return if (encounteredLowSurrogate) -1 else 0
                }
                val currentChar = inputString[index]
                if (encounteredLowSurrogate) {
                    if (!Character.isHighSurrogate(currentChar)) {
                        return -1
                    }
                    dropCodePoints--
                    encounteredLowSurrogate = false
                } else if (!Character.isSurrogate(currentChar)) {
                    dropCodePoints--
                } else if (Character.isHighSurrogate(currentChar)) {
                    return -1
                } else {
                    // The low half is seen first when walking backward; trace on "a😀" from 3 for
                    // one code point: index 2 is low (flag set), index 1 is high (point consumed),
                    // and the result is 1.
                    encounteredLowSurrogate = true
                }
            }
        }

        /**
         * Log tag shared by onDiagnosticReceived and onResultReceived.
         */
        private const val TAG_PROFILE_INSTALLER = "ProfileInstaller"

        @JvmStatic
        fun getPath(startX: Float, startY: Float, endX: Float, endY: Float): Path {
            val nativePath = Path()
            nativePath.moveTo(startX, startY)
            nativePath.lineTo(endX, endY)
            return nativePath;
        }

        @JvmStatic
        fun getRequestDisplayInfo(user: TransitionHelper?, requestJson: String): TransitionHelper {
            return try {
                val userJson = JSONObject(requestJson).getJSONObject("user")
                val name: String = userJson.getString("name")
                if (!userJson.isNull("displayName")) {
                    userJson.getString("displayName")
                }
                TransitionHelper(name)
            } catch (exception: Exception) {
                throw IllegalArgumentException("user.name must be defined in requestJson")
            }
        }

        @JvmStatic
        fun isFidoDevice(device: UsbDevice): Boolean {
            val vendorIds = setOf(
                0x0483, 0x058b, 0x06CB, 0x096E, 0x1050, 0x10c4, 0x1209, 0x18D1, 0x1a44, 0x1d50, 0x1e0d, 0x1ea8, 0x1fc9, 0x20a0, 0x24dc, 0x2581, 0x2ABE, 0x2c97, 0x2ccf, 0x311F, 0x32A3, 0x349e, 0x4c4d, 0x534c, )
            val productName = device.productName
            val knownProduct = if (productName != null) productName.contains("FIDO") || productName.contains("U2F") || productName.contains("Pico Key") else false
            val known = vendorIds.contains(device.vendorId) || knownProduct
            return (known && (0 until device.interfaceCount).any {
                device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_HID
            })
        }
    }

    suspend fun connect(tag: Tag): NfcTransport {
        // IsoDep.get yields null for a tag without ISO-DEP, which becomes NotIsoDepTag; connect is
        // called only when the tag is not already connected.
        val isoDep = IsoDep.get(tag)?.also { if (!it.isConnected) it.connect()
        } ?: throw AuthnkeyError.NotIsoDepTag("Not an ISO-DEP tag")
        // IsoDep timeouts are in milliseconds, so this allows 5 seconds per exchange.
        isoDep.timeout = 5000
        val nfc = NfcTransport(isoDep)
        val ready = withContext(Dispatchers.IO) { nfc.init() }
        // On a false init the transport is closed before throwing, so the opened tag is not left
        // with a live transport.
        if (!ready) { nfc.close()
            throw AuthnkeyError.FidoAppletNotFound("FIDO applet not found")
        }
        return nfc
    }

    /**
     * Logging is skipped when classId is 19. Codes 6, 7 and 8 are logged as errors with data cast
     * to Throwable; other codes are debug logs, and codes with no name, such as 9, log an empty
     * message.
     */
    override fun onResultReceived(resultCode: Int, data: Any?) {
        when (classId) {
            19 -> {}
            else -> {
                val resultMessage = when (resultCode) {
                    1  -> "RESULT_INSTALL_SUCCESS"
                    2  -> "RESULT_ALREADY_INSTALLED"
                    3  -> "RESULT_UNSUPPORTED_ART_VERSION"
                    4  -> "RESULT_NOT_WRITABLE"
                    5  -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    6  -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    7  -> "RESULT_IO_EXCEPTION"
                    8  -> "RESULT_PARSE_EXCEPTION"
                    10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                    else -> ""
                }
                when (resultCode) {
                    6,
                    7,
                    8 -> {
                        Log.e(TAG_PROFILE_INSTALLER, resultMessage, data as Throwable?)
                    }
                    else -> Log.d(TAG_PROFILE_INSTALLER, resultMessage)
                }
            }
        }
    }

    suspend fun connect(manager: UsbManager, device: UsbDevice): UsbTransport {
        var iface: UsbInterface? = null
        var inEp: UsbEndpoint? = null
        var outEp: UsbEndpoint? = null

        // Picks the first HID interface that has both an interrupt IN and an interrupt OUT
        // endpoint. Within one interface, the last matching endpoint of each direction wins, and
        // any interrupt endpoint that is not IN counts as OUT.
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            if (usbInterface.interfaceClass != UsbConstants.USB_CLASS_HID) continue

            var tmpIn: UsbEndpoint? = null
            var tmpOut: UsbEndpoint? = null

            for (j in 0 until usbInterface.endpointCount) {
                val ep = usbInterface.getEndpoint(j)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    when (ep.direction) {
                        UsbConstants.USB_DIR_IN  -> tmpIn  = ep
                        else -> tmpOut = ep
                    }
                }
            }
            if (tmpIn != null && tmpOut != null) {
                iface = usbInterface
                inEp  = tmpIn
                outEp = tmpOut
                break
            }
        }

        // Fails before opening the device when no interface qualifies, so no connection needs
        // closing here.
        if (iface == null || inEp == null || outEp == null) throw AuthnkeyError.ConnectionFailed()

        // UsbManager.openDevice returns null when the device cannot be opened, and that null
        // becomes ConnectionFailed.
        val connection = manager.openDevice(device)
            ?: throw AuthnkeyError.ConnectionFailed()

        // Passing true forces the claim even if a kernel driver holds the interface; on failure
        // the connection is closed before throwing.
        if (!connection.claimInterface(iface, true)) {
            connection.close()
            throw AuthnkeyError.ConnectionFailed()
        }
        // Every other HID interface is also claimed with force, without checking the result, and
        // is handed to the transport as others.
        val allIfs = (0 until device.interfaceCount).map { device.getInterface(it) }
        val others = allIfs.filter { usbIf ->
            usbIf != iface && usbIf.interfaceClass == UsbConstants.USB_CLASS_HID
        }

        others.forEach { otherIface ->
            connection.claimInterface(otherIface, true)
        }

        val transport = UsbTransport(connection, iface, inEp, outEp, others)
        // If init on Dispatchers.IO returns false, the transport is closed, which covers the
        // opened connection, and ConnectionFailed is thrown.
        val ready = withContext(Dispatchers.IO) { transport.init() }

        if (!ready) {
            transport.close()
            throw AuthnkeyError.ConnectionFailed()
        }
        return transport
    }
}
