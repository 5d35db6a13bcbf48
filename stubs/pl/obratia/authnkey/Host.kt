// Stand-in for the Android system around the app under Robolectric: the NFC field and USB bus that bring a
// StandInKey, the Credential Manager that asks the service and opens its entry, and the user's eyes and hands.
package pl.obratia.authnkey

import android.app.Activity
import android.app.PendingIntent
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialResponse
import android.credentials.CredentialOption
import android.credentials.GetCredentialException
import android.credentials.GetCredentialResponse
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.OutcomeReceiver
import android.service.credentials.CallingAppInfo
import android.service.credentials.CreateCredentialRequest
import android.service.credentials.CredentialProviderService.EXTRA_CREATE_CREDENTIAL_EXCEPTION
import android.service.credentials.CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST
import android.service.credentials.CredentialProviderService.EXTRA_CREATE_CREDENTIAL_RESPONSE
import android.service.credentials.CredentialProviderService.EXTRA_GET_CREDENTIAL_EXCEPTION
import android.service.credentials.CredentialProviderService.EXTRA_GET_CREDENTIAL_REQUEST
import android.service.credentials.CredentialProviderService.EXTRA_GET_CREDENTIAL_RESPONSE
import android.service.credentials.GetCredentialRequest
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.provider.BeginCreatePublicKeyCredentialRequest
import androidx.credentials.provider.BeginGetCredentialRequest
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption
import androidx.credentials.provider.PublicKeyCredentialEntry
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

object Host {
    // Brings the key over "nfc" (held to the started activity) or "usb" (plugged in before it starts).
    fun <A : Activity> bring(key: StandInKey, transport: String, start: () -> A): A {
        StandInKey.current = key
        val app = RuntimeEnvironment.getApplication()
        if (transport == "usb") {
            val iface = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 0, 0)
            iface.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 5), UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 5)))
            val config = UsbConfiguration(1, null, 0, 0).also { it.setInterfaces(arrayOf(iface)) }
            val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1050, 0x0407, 0, 0, 0, "Stand-in", "FIDO2 key", "1.0",
                arrayOf(config), null, false, false, false, false, false).build(IUsbSerialReader.Default())
            // Here the device is added with permission already granted, so KeyActivity.takeKey
            // connects at once; a real UsbManager reports no permission until the user grants it.
            shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        }
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val activity = start()
        if (transport == "nfc") shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(
            Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L))
        return activity
    }

    // The Credential Manager: the service's begin answer, then its entry's PendingIntent with the request filled in.
    fun open(create: Boolean, json: String): CredentialProviderActivity {
        val service = Robolectric.setupService(CredentialProviderService::class.java)
        val caller = androidx.credentials.provider.CallingAppInfo("com.example.app", SigningInfo())
        var entry: PendingIntent? = null
        if (create) service.onBeginCreateCredentialRequest(BeginCreatePublicKeyCredentialRequest(json, caller, Bundle()), CancellationSignal(),
            OutcomeReceiver { entry = it.createEntries[0].pendingIntent })
        else service.onBeginGetCredentialRequest(BeginGetCredentialRequest(listOf(BeginGetPublicKeyCredentialOption(Bundle(), "id", json)), caller),
            CancellationSignal(), OutcomeReceiver { entry = (it.credentialEntries[0] as PublicKeyCredentialEntry).pendingIntent })
        val intent = shadowOf(entry).savedIntent
        val request = JSONObject(json)
        // The origin here is always https plus the rpId; the real Credential Manager gives an
        // origin only when a privileged caller, such as a browser, supplies one.
        val app = CallingAppInfo("com.example.app", SigningInfo(), "https://" + (request.optJSONObject("rp")?.getString("id") ?: request.getString("rpId")))
        if (create) intent.putExtra(EXTRA_CREATE_CREDENTIAL_REQUEST,
            CreateCredentialRequest(app, PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL, CreatePublicKeyCredentialRequest(json).credentialData))
        else intent.putExtra(EXTRA_GET_CREDENTIAL_REQUEST, GetCredentialRequest(app,
            listOf(CredentialOption.Builder(PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL, GetPublicKeyCredentialOption(json).requestData, Bundle()).build())))
        return Robolectric.buildActivity(CredentialProviderActivity::class.java, intent).setup().get()
    }

    // Runs the main looper until the condition holds; the key's exchanges run on background threads.
    fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    // Types into the activity's or the sheet's PIN field and presses the button beside it.
    fun enterPin(activity: Activity, pin: String) {
        val root = (activity as? CredentialProviderActivity)?.bottomSheet?.window?.decorView ?: activity.window.decorView
        root.requireViewById<EditText>(R.id.pin_input).setText(pin)
        root.findViewById<Button>(R.id.btn_continue)?.performClick() ?: root.requireViewById<Button>(R.id.btn_list).performClick()
    }

    fun pick(activity: CredentialProviderActivity, index: Int) =
        activity.bottomSheet!!.accountList.let { it.adapter.getView(index, null, it).performClick() }

    // What the user sees: the activity's and the sheet's shown texts, fields, buttons and list rows.
    fun screen(activity: Activity): List<String> =
        lines(activity.window.decorView) + ((activity as? CredentialProviderActivity)?.bottomSheet?.window?.decorView?.let { lines(it) } ?: listOf())

    private fun lines(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> listOf()
        view is ListView -> List(view.adapter?.count ?: 0) { i ->
            view.adapter.getItem(i).let { if (it is CredentialBottomSheet.AccountInfo) listOfNotNull(it.title, it.subtitle).joinToString(" / ") else "$it" }
        }.map { "- $it" }
        view is EditText -> listOf("[${view.hint}: ${view.text}]")
        view is Button -> listOf("(${view.text})")
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { lines(view.getChildAt(it)) }
        else -> listOf()
    }

    // The response or the error that the activity handed back to the Credential Manager.
    fun result(activity: Activity): String {
        val data = shadowOf(activity).resultIntent ?: return "no result"
        data.getParcelableExtra(EXTRA_GET_CREDENTIAL_RESPONSE, GetCredentialResponse::class.java)?.let {
            return it.credential.data.getString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON")!!
        }
        data.getParcelableExtra(EXTRA_CREATE_CREDENTIAL_RESPONSE, CreateCredentialResponse::class.java)?.let {
            return it.data.getString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON")!!
        }
        val error = data.getParcelableExtra(EXTRA_GET_CREDENTIAL_EXCEPTION, GetCredentialException::class.java)?.message
            ?: data.getParcelableExtra(EXTRA_CREATE_CREDENTIAL_EXCEPTION, CreateCredentialException::class.java)?.message
        return "error: $error"
    }
}
