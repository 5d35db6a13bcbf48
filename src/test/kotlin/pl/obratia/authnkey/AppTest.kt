/*
 * End-to-end tests that run the real activities under Robolectric against a StandInKey, which Host
 * brings over NFC or USB. launcher drives MainActivity, and provider drives
 * CredentialProviderActivity through Host.open, typing PINs into its sheet. Each test then reads
 * back the screen, the credential list or the JSON result. Host.settle follows every action,
 * because key exchanges run on the IO dispatcher and their results appear only after the main
 * looper runs.
 */
package pl.obratia.authnkey

import android.app.Activity
import android.view.View
import java.security.Signature
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowKeyIsoDep::class, ShadowKeyUsb::class])
class AppTest {
    /**
     * A sign-in for example.com that demands user verification, so the sheet must get a PIN or the
     * key's own verification.
     */
    private val getJson = """{"rpId":"example.com","challenge":"Y2hhbGxlbmdl","userVerification":"required"}"""
    /**
     * The displayName alone is 300 characters, so the makeCredential request passes 255 bytes: NFC
     * needs the extended-length header and USB needs several continuation packets.
     */
    private val createJson = JSONObject("""{"rp":{"id":"example.com"},"user":{"id":"dXNlcg","name":"alice","displayName":"${"Alice ".repeat(50)}"},"challenge":"Y2g",
        "authenticatorSelection":{"residentKey":"required"}}""")

    /**
     * Waits until infoText no longer shows the connect instruction, i.e. until onKey or onKeyError
     * has written to it.
     */
    private fun launcher(key: StandInKey, transport: String) =
        Host.bring(key, transport) { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
            .also { a -> Host.settle { a.infoText.text.toString() != a.getString(R.string.instruction_connect) } }

    // Opens the provider's entry, brings the key and types each PIN when the sheet asks for it.
    private fun provider(key: StandInKey, transport: String, json: String, vararg pins: String): CredentialProviderActivity {
        // A JSON with an "rp" object is opened as a create request, and anything else as a
        // sign-in.
        val activity = Host.bring(key, transport) { Host.open(json.contains("\"rp\""), json) }
        for (pin in pins) {
            // Each PIN waits for the sheet's PIN field to be visible again, so a wrong PIN
            // followed by the right one is two entries.
            Host.settle { activity.bottomSheet!!.pinInputField.visibility == View.VISIBLE }
            Host.enterPin(activity, pin)
        }
        // Done when the activity finishes with a result or the sheet reaches account selection,
        // which multi-account tests then drive themselves.
        Host.settle { activity.isFinishing || activity.bottomSheet!!.currentState == CredentialBottomSheet.State.ACCOUNT_SELECT }
        return activity
    }

    private fun response(activity: Activity) = JSONObject(Host.result(activity))

    @Test
    fun launcherShowsTheKeysInfoOverNfcAndUsb() {
        val key = StandInKey()
        for (transport in listOf("nfc", "usb")) {
            val info = launcher(key, transport).infoText.text.toString()
            // The same key must show the same info over both transports.
            assertTrue(info, "aaguid: ${Aaguid(key.aaguid)}" in info && "  - public-key -7 (ES256)" in info && "  clientPin: true" in info)
        }
    }

    @Test
    fun launcherSaysSoForATagWithoutTheFidoApplet() {
        // The error text reaches infoText unchanged through onKeyError.
        assertEquals("FIDO applet not found", launcher(StandInKey(applet = false), "nfc").infoText.text.toString())
    }

    @Test
    fun launcherListsPasskeysBySiteAfterTheRightPin() {
        val key = StandInKey()
        // Six passkeys over several sites, added in no particular order.
        for ((rpId, name) in listOf("login.example.com" to "carol", "example.com" to "bob", "example.com" to "Alice",
            "a.github.io" to "dave", "b.github.io" to "erin", "shop.example.co.uk" to "frank")) key.add(rpId, name)
        val activity = launcher(key, "usb")
        // The wrong PIN goes through describe, which asks the key for its retry count.
        Host.enterPin(activity, "9999")
        Host.settle { activity.infoText.text.startsWith("Wrong") }
        assertEquals("Wrong PIN, 7 attempts left", activity.infoText.text.toString())
        Host.enterPin(activity, "1234")
        Host.settle { activity.credentialList.adapter != null }
        val rows = List(activity.credentialList.adapter.count) { activity.credentialList.adapter.getItem(it).toString().substringBefore("  ") }
        // a.github.io and b.github.io count as separate sites because github.io is a suffix;
        // within example.com, the two bare-domain rows precede login through SubdomainComparator's
        // null-first rule.
        assertEquals(listOf("a.github.io", "b.github.io", "shop.example.co.uk", "example.com", "example.com", "login.example.com"), rows)
        // No display name was given, so the row is just rpId and user name.
        assertEquals("example.com  Alice", activity.credentialList.adapter.getItem(3))
    }

    @Test
    fun signInListsTheAccountsAndSignsWithThePickedOne() {
        val key = StandInKey()
        key.add("example.com", "alice")
        val bob = key.add("example.com", "bob", "Bob")
        // Two accounts for one site make the sheet stop at account selection instead of finishing.
        val activity = provider(key, "nfc", getJson, "1234")
        assertTrue(Host.screen(activity).containsAll(listOf("Choose an account", "- alice", "- Bob / bob")))
        // Row 1 is bob, shown as "Bob / bob" because he has a display name.
        Host.pick(activity, 1)
        Host.settle { activity.isFinishing }
        val json = response(activity)
        val answer = json.getJSONObject("response")
        assertArrayEquals(bob.id, unb64(json.getString("id")))
        // A WebAuthn assertion signs authenticatorData followed by the SHA-256 of clientDataJSON,
        // so this verifies the signature against bob's own public key.
        val signed = unb64(answer.getString("authenticatorData")) + sha256(unb64(answer.getString("clientDataJSON")))
        assertTrue(Signature.getInstance("SHA256withECDSA").run { initVerify(bob.key.public); update(signed); verify(unb64(answer.getString("signature"))) })
    }

    @Test
    fun signInAfterAWrongPinWithOnePasskeyAndNoList() {
        val key = StandInKey()
        val alice = key.add("example.com", "alice")
        // Opened by hand rather than through provider, so the wrong-PIN message can be checked on
        // the sheet before the right PIN is typed.
        val activity = Host.bring(key, "usb") { Host.open(false, getJson) }
        Host.settle { activity.bottomSheet!!.pinInputField.visibility == View.VISIBLE }
        Host.enterPin(activity, "0000")
        Host.settle { "Wrong PIN, 7 attempts left" in Host.screen(activity) }
        Host.enterPin(activity, "1234")
        Host.settle { activity.isFinishing }
        // With a single passkey no list is shown, and the result follows straight after the PIN.
        assertArrayEquals(alice.id, unb64(response(activity).getString("id")))
    }

    @Test
    fun verificationWithoutPinUsesTheKeysOwnOrFails() {
        val own = StandInKey(pin = null, uv = true).also { it.add("example.com", "alice") }
        val authData = unb64(response(provider(own, "nfc", getJson)).getJSONObject("response").getString("authenticatorData"))
        // authData byte 32 holds the flags; 5 is user present plus user verified, so the key's own
        // verification was used.
        assertEquals(5, authData[32].toInt())
        val none = StandInKey(pin = null).also { it.add("example.com", "alice") }
        // A key with neither a PIN nor its own verification cannot meet "required", and the error
        // text goes back to the caller.
        assertEquals("error: User verification required but no PIN set", Host.result(provider(none, "nfc", getJson)))
        // With one try left, the wrong PIN is the last; the result carries PIN_BLOCKED, the name
        // CtapClient gives that status.
        val blocked = StandInKey().also { it.retries = 1 }
        assertEquals("error: PIN_BLOCKED", Host.result(provider(blocked, "nfc", getJson, "0000")))
    }

    @Test
    fun createMakesAPasskeyThatSignsInAndIsThenExcluded() {
        val key = StandInKey()
        val json = response(provider(key, "usb", createJson.toString(), "1234"))
        val id = unb64(json.getString("id"))
        val attestation = CborDecoder(unb64(json.getJSONObject("response").getString("attestationObject"))).read() as Map<*, *>
        val authData = attestation["authData"] as ByteArray
        // authData begins with the SHA-256 of the rpId.
        assertArrayEquals(sha256("example.com".toByteArray()), authData.copyOf(32))
        // The id starts at 55, after 32 bytes of rpIdHash, 1 flags byte, 4 counter bytes, 16
        // AAGUID bytes and 2 length bytes; the COSE public key follows the id.
        assertArrayEquals(id, authData.copyOfRange(55, 55 + id.size))
        assertEquals(key.credentials[0].key.public, ecPublicKey(CborDecoder(authData, 55 + id.size).read() as Map<*, *>))
        // The new passkey then signs in and returns the same id.
        assertArrayEquals(id, unb64(response(provider(key, "usb", getJson, "1234")).getString("id")))
        // put changes createJson in place, so from here it lists the new id in excludeCredentials.
        val again = createJson.put("excludeCredentials", JSONArray().put(JSONObject().put("type", "public-key").put("id", json.getString("id"))))
        // Tried over NFC this time; the key refuses, and the error name reaches the result.
        assertEquals("error: CREDENTIAL_EXCLUDED", Host.result(provider(key, "nfc", again.toString(), "1234")))
    }
}
