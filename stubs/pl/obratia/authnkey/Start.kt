// The app's starts under Robolectric with the stand-in key (see README): the launcher, sign-in and create.
// Input as -D properties: transport (nfc, usb), pin (PINs typed in turn, split by commas), request (JSON) or rpId,
// pick (1-based account), users (the sign-in key's accounts); the key's settings: keyPin (empty: none), uv, applet.
package pl.obratia.authnkey

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowKeyIsoDep::class, ShadowKeyUsb::class])
class Start {
    private val transport = System.getProperty("transport", "nfc")
    private val pins = System.getProperty("pin", "1234").split(",")
    private val rpId = System.getProperty("rpId", "example.com")

    private fun key() = StandInKey(System.getProperty("keyPin", "1234").ifEmpty { null }, System.getProperty("uv") == "true",
        System.getProperty("applet") != "false")

    private fun show(step: String, activity: Activity) = println("== $step\n" + Host.screen(activity).joinToString("\n"))

    @Test
    fun launcher() {
        val key = key()
        listOf("login.example.com" to "carol", "example.com" to "bob", "example.com" to "Alice", "a.github.io" to "dave",
            "b.github.io" to "erin", "shop.example.co.uk" to "frank").forEach { key.add(it.first, it.second) }
        val activity = Host.bring(key, transport) { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
        Host.settle { activity.infoText.text.toString() != activity.getString(R.string.instruction_connect) }
        show("key connected over $transport", activity)
        if (activity.ctapSession == null) return
        for (pin in pins) {
            val before = activity.infoText.text.toString()
            Host.enterPin(activity, pin)
            Host.settle { activity.credentialList.adapter != null || activity.infoText.text.toString() != before }
            show("PIN $pin typed", activity)
        }
    }

    private fun request(create: Boolean) = System.getProperty("request") ?: if (create)
        """{"rp":{"id":"$rpId","name":"Example"},"user":{"id":"dXNlci0x","name":"alice","displayName":"Alice"},"challenge":"Y2hhbGxlbmdl",
        "pubKeyCredParams":[{"type":"public-key","alg":-7}],"authenticatorSelection":{"residentKey":"required"}}"""
    else """{"rpId":"$rpId","challenge":"Y2hhbGxlbmdl","userVerification":"required"}"""

    private fun run(create: Boolean, key: StandInKey) {
        val activity = Host.bring(key, transport) { Host.open(create, request(create)) }
        val sheet = activity.bottomSheet!!
        Host.settle { activity.isFinishing || sheet.currentState == CredentialBottomSheet.State.PIN }
        show("key connected over $transport", activity)
        for (pin in pins) {
            if (activity.isFinishing || sheet.currentState != CredentialBottomSheet.State.PIN) break
            Host.enterPin(activity, pin)
            Host.settle { activity.isFinishing || sheet.currentState != CredentialBottomSheet.State.PROCESSING }
            show("PIN $pin typed", activity)
        }
        if (!activity.isFinishing && sheet.currentState == CredentialBottomSheet.State.ACCOUNT_SELECT) {
            Host.pick(activity, System.getProperty("pick", "1").toInt() - 1)
            Host.settle { activity.isFinishing }
        }
        println("== handed back\n" + Host.result(activity))
    }

    @Test
    fun signIn() = run(false, key().also { key -> System.getProperty("users", "alice,bob").split(",").forEach { key.add(rpId, it) } })

    @Test
    fun create() = run(true, key())
}
