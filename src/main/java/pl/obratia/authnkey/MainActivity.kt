/*
 * The launcher screen. When a key attaches, onKey writes its getInfo data into infoText. The list
 * button turns the typed PIN into a token, fetches the key's credentials and shows them in
 * credentialList, ordered with the bundled public suffix list. Failures from either step replace
 * infoText through onKeyError.
 */
package pl.obratia.authnkey

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import kotlinx.coroutines.launch
import pl.obratia.etldx.PublicSuffixList

// The launcher: a connected key's info, and after its PIN the passkeys on it sorted by site.
class MainActivity : KeyActivity() {
    lateinit var infoText: TextView
    lateinit var credentialList: ListView
    /**
     * Parsed on first use, inside listCredentials' coroutine on the main thread, and once per
     * activity instance.
     */
    private val suffixes by lazy {
        PublicSuffixList.parse(resources.openRawResource(R.raw.public_suffix_list).bufferedReader().readLines().asSequence())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)
        infoText = requireViewById(R.id.info_text)
        credentialList = requireViewById(R.id.credential_list)
        val pinInput = requireViewById<EditText>(R.id.pin_input)
        requireViewById<Button>(R.id.btn_list).setOnClickListener { listCredentials(pinInput.text.toString()) }
        // The starting intent may already carry a tag or a USB device.
        takeKey(intent)
    }

    override fun onKey(session: CtapSession) {
        infoText.text = Dump().also(DeviceInfoDumpLambda().also { it.info = session.deviceInfo!! }).lines.joinToString("\n")
    }

    override fun onKeyError(message: String) {
        infoText.text = message
    }

    fun listCredentials(pin: String) {
        // Without an attached key the button does nothing.
        val session = ctapSession ?: return
        scope.launch {
            try {
                val items = CredentialManagement.credentials(session, CtapClient.pinToken(session.transport, pin)).sortedByRegistrableDomain(suffixes)
                // Rewrites the key's info over an earlier error message, such as a wrong-PIN
                // notice.
                onKey(session)
                // Each row joins rpId, user name and display name with two spaces, leaving out
                // nulls; the test reads the rpId back as the text before the first double space.
                credentialList.adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_list_item_1,
                    items.map { listOfNotNull(it.rpId, it.credential.userName, it.credential.userDisplayName).joinToString("  ") })
            } catch (e: Exception) {
                onKeyError(describe(e))
            }
        }
    }
}
