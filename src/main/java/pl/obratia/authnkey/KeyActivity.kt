/*
 * Base for screens that need a key. While resumed, NFC reader mode is on; an intent carrying a tag
 * or USB device is handled by takeKey. Either way the connection runs in scope, and attach wraps
 * the transport in a CtapSession, stores it in ctapSession and calls onKey. Any exception reaches
 * onKeyError as text from describe. Subclasses call takeKey with their starting intent.
 */
package pl.obratia.authnkey

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import androidx.transition.TransitionHelper
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// Takes a security key from an NFC tag (reader mode or the tag intent) or a FIDO USB device, and attaches a session.
abstract class KeyActivity : Activity(), NfcAdapter.ReaderCallback {
    /**
     * MainScope runs on the main thread, so onKey and onKeyError may touch views; onDestroy
     * cancels it.
     */
    val scope = MainScope()
    /**
     * Set only after a successful attach and never cleared, so after a failed attach it still
     * holds the previous session.
     */
    var ctapSession: CtapSession? = null

    abstract fun onKey(session: CtapSession)

    abstract fun onKeyError(message: String)

    override fun onResume() {
        super.onResume()
        // Without NFC hardware the adapter is null and reader mode is skipped.
        NfcAdapter.getDefaultAdapter(this)?.enableReaderMode(this, this,
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null)
    }

    override fun onPause() {
        super.onPause()
        NfcAdapter.getDefaultAdapter(this)?.disableReaderMode(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeKey(intent)
    }

    override fun onTagDiscovered(tag: Tag) {
        // A null DEFAULT or a failing connect throws inside attach's try, so it reaches onKeyError
        // too.
        scope.launch { attach { TransitionHelper.DEFAULT!!.connect(tag) } }
    }

    fun takeKey(intent: Intent) {
        // A tag in the intent is handled like one found in reader mode, and the USB check still
        // runs afterwards.
        intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)?.let { onTagDiscovered(it) }
        val usb = getSystemService(UsbManager::class.java) ?: return
        // With no device in the intent, the first attached device that isFidoDevice accepts is
        // used; if there is none, nothing happens.
        val device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            ?: usb.deviceList.values.firstOrNull { TransitionHelper.isFidoDevice(it) } ?: return
        // An intent that already carries EXTRA_PERMISSION_GRANTED is the answer to an earlier
        // request, granted or denied, so the activity does not ask again in a loop. FLAG_MUTABLE
        // lets UsbManager add the device and result extras to the returned intent.
        if (usb.hasPermission(device)) scope.launch { attach { TransitionHelper.DEFAULT!!.connect(usb, device) } }
        else if (!intent.hasExtra(UsbManager.EXTRA_PERMISSION_GRANTED)) usb.requestPermission(device,
            PendingIntent.getActivity(this, 0, Intent(this, javaClass), PendingIntent.FLAG_MUTABLE))
    }

    private suspend fun attach(connect: suspend () -> FidoTransport) {
        try {
            val session = CtapSession.attach(connect())
            ctapSession = session
            onKey(session)
        } catch (e: Exception) {
            onKeyError(describe(e))
        }
    }

    // The error's message; for a wrong PIN, how many tries are left.
    suspend fun describe(e: Exception): String =
        if (e is CtapException && e.code == CTAP.Error.PIN_INVALID.code) getString(R.string.wrong_pin, CtapClient.pinRetries(ctapSession!!.transport))
        else e.message ?: e.toString()
}
