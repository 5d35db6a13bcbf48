/*
 * Carries one passkey request from the Credential Manager to a result. onCreate reads a create or
 * a get request from the intent, keeps its request JSON, client data hash and calling app, then
 * shows the sheet and waits for a key. onKey either passes a known PIN to a DumpLambda(3) action
 * or asks for one. authenticateAndExecute verifies the user, runs makeCredential or getAssertion,
 * builds the WebAuthn JSON and ends in finishWith; a wrong PIN returns to the prompt through
 * onKeyError instead.
 */
package pl.obratia.authnkey

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.core.provider.RequestExecutor
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.provider.CallingAppInfo
import androidx.credentials.provider.PendingIntentHandler
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Opened by the Credential Manager through an entry's PendingIntent: signs in (get) or creates a passkey on a key.
class CredentialProviderActivity : KeyActivity() {
    var bottomSheet: CredentialBottomSheet? = null
    var requestJson: String? = null
    /**
     * A PIN entered before a key connected; onKey uses it once and then clears it.
     */
    var pendingPin: String? = null
    var clientDataHash: ByteArray? = null
    var callingApp: CallingAppInfo? = null
    /**
     * Chooses the client data type, the CTAP command and the result setters that finishWith uses.
     */
    var isCreate = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val create = PendingIntentHandler.retrieveProviderCreateCredentialRequest(intent)
        if (create != null) {
            val request = create.callingRequest as CreatePublicKeyCredentialRequest
            isCreate = true
            requestJson = request.requestJson
            clientDataHash = request.clientDataHash
            callingApp = create.callingAppInfo
        } else {
            val get = PendingIntentHandler.retrieveProviderGetCredentialRequest(intent)!!
            // Only the first public-key option is used, and first() throws when there is none.
            val option = get.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>().first()
            requestJson = option.requestJson
            clientDataHash = option.clientDataHash
            callingApp = get.callingAppInfo
        }
        // show() runs the dialog's onCreate, so instructionText exists by the time
        // showConnectPrompt writes to it.
        bottomSheet = CredentialBottomSheet(this).also { it.show() }
        showConnectPrompt()
        takeKey(intent)
    }

    fun setInstruction(text: String) { bottomSheet?.instructionText?.text = text }

    fun showProgress(show: Boolean) { bottomSheet?.progress?.visibility = if (show) View.VISIBLE else View.GONE }

    fun setState(state: CredentialBottomSheet.State) { bottomSheet?.setState(state) }

    fun showConnectPrompt() = setInstruction(getString(R.string.instruction_connect))

    // A PIN given before the key came is used now; a key with a PIN asks for it; else its own verification or presence.
    override fun onKey(session: CtapSession) {
        // For example, with pendingPin null, a key whose clientPin option is true makes the
        // activity ask for a PIN, while a key with clientPin false or unset continues with an
        // empty PIN.
        val pin = pendingPin ?: if (session.deviceInfo!!.options["clientPin"] == true) null else ""
        pendingPin = null
        if (pin != null) DumpLambda(3).also { it.captured = this }(pin) else askPin()
    }

    private fun askPin() {
        setState(CredentialBottomSheet.State.PIN)
        setInstruction(getString(R.string.enter_pin))
        bottomSheet?.showPinInput(true)
        // Without uv the biometric button is hidden, since an empty PIN would then get no user
        // verification.
        if (ctapSession!!.deviceInfo!!.options["uv"] != true) bottomSheet?.hideBiometricOption()
    }

    override fun onKeyError(message: String) {
        showProgress(false)
        bottomSheet?.statusText?.text = message
        // While the key is still connected, the message stays in statusText and the PIN prompt
        // returns; otherwise the sheet goes back to waiting for a key.
        if (ctapSession?.transport?.isConnected == true) return askPin()
        setState(CredentialBottomSheet.State.WAITING)
        showConnectPrompt()
    }

    // Suspends until the user picks one of the responses from the sheet's list.
    suspend fun showCredentialPicker(responses: List<FidoCommands.GetAssertionResponse>): FidoCommands.GetAssertionResponse =
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { continuation ->
                Handler(mainLooper).post(RequestExecutor.ReplyRunnable(responses, continuation, this@CredentialProviderActivity))
            }
        }

    fun clientDataJson(type: String, request: JSONObject) = JSONObject()
        .put("type", type)
        .put("challenge", request.getString("challenge"))
        .put("origin", callingApp!!.origin ?: "android:apk-key-hash:" + b64(sha256(callingApp!!.signingInfo.apkContentsSigners[0].toByteArray())))
        .toString()

    /**
     * An error takes precedence over json; with no error, json must be non-null or !! throws.
     */
    fun finishWith(json: String?, error: Exception?) {
        val result = Intent()
        when {
            error != null && isCreate -> PendingIntentHandler.setCreateCredentialException(result, CreateCredentialUnknownException(error.message))
            error != null -> PendingIntentHandler.setGetCredentialException(result, GetCredentialUnknownException(error.message))
            isCreate -> PendingIntentHandler.setCreateCredentialResponse(result, CreatePublicKeyCredentialResponse(json!!))
            else -> PendingIntentHandler.setGetCredentialResponse(result, GetCredentialResponse(PublicKeyCredential(json!!)))
        }
        // RESULT_OK is set for errors too; the error travels inside the intent.
        setResult(RESULT_OK, result)
        finish()
    }

    companion object {
        const val EC2_P256_ALGORITHM_ID = -7
    }
}

// Resumes showCredentialPicker with the response whose account was picked.
class CredentialPickerCallback(
    val responses: List<FidoCommands.GetAssertionResponse>,
    val continuation: CancellableContinuation<*>,
    val activity: CredentialProviderActivity
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        activity.bottomSheet?.accountList?.visibility = View.GONE
        activity.setState(CredentialBottomSheet.State.PROCESSING)
        @Suppress("UNCHECKED_CAST")
        (continuation as CancellableContinuation<FidoCommands.GetAssertionResponse>).resume(responses[index])
    }
}

// Verifies the user with the PIN (or the key's own verification when it is empty), runs the request on the key
// and hands the WebAuthn response back; a wrong PIN asks again.
suspend fun authenticateAndExecute(activity: CredentialProviderActivity, requestObj: JSONObject, pin: String) {
    val session = activity.ctapSession!!
    val options = session.deviceInfo!!.options
    try {
        val uv = when {
            // For example, PIN "1234" gets a PIN token, and an empty PIN with uv true uses the
            // key's built-in check. An empty PIN with no uv and userVerification "required" fails,
            // and anything else sends no user verification.
            pin.isNotEmpty() -> FidoCommands.UvMode.Pin(CtapClient.pinToken(session.transport, pin))
            options["uv"] == true -> FidoCommands.UvMode.BuiltIn
            (requestObj.optJSONObject("authenticatorSelection") ?: requestObj).optString("userVerification") == "required" ->
                throw AuthnkeyError.UserVerificationRequiredNoPin()
            else -> null
        }
        val clientData = activity.clientDataJson(if (activity.isCreate) "webauthn.create" else "webauthn.get", requestObj)
        val hash = activity.clientDataHash ?: sha256(clientData.toByteArray())
        val json = JSONObject().put("type", "public-key").put("authenticatorAttachment", "cross-platform")
            .put("clientExtensionResults", JSONObject())
        val response = JSONObject().put("clientDataJSON", b64(clientData.toByteArray()))
        val credentialId: ByteArray
        if (activity.isCreate) {
            val made = FidoCommands.makeCredential(session.transport, requestObj, hash, uv)
            val authData = made[2] as ByteArray
            // authData holds 32 bytes of RP id hash, a flags byte, a 4-byte counter and a 16-byte
            // AAGUID, then a big-endian id length at 53 and 54; bytes 0x00 0x40 give a 64-byte id
            // starting at 55.
            credentialId = authData.copyOfRange(55, 55 + ((authData[53].toInt() and 0xff) shl 8 or (authData[54].toInt() and 0xff)))
            response.put("attestationObject", b64(cbor(mapOf("fmt" to made[1], "attStmt" to made[3], "authData" to authData))))
            response.put("transports", org.json.JSONArray(session.deviceInfo!!.transports.map { it.value }))
        } else {
            val responses = FidoCommands.getAssertion(session.transport, requestObj, hash, uv)
            val picked = if (responses.size > 1) activity.showCredentialPicker(responses) else responses[0]
            credentialId = picked.credentialId
            response.put("authenticatorData", b64(picked.authData)).put("signature", b64(picked.signature))
            picked.user?.id?.let { response.put("userHandle", b64(it)) }
        }
        activity.finishWith(json.put("id", b64(credentialId)).put("rawId", b64(credentialId)).put("response", response).toString(), null)
    } catch (e: CtapException) {
        // Only an invalid PIN goes back to the prompt; every other key error ends the request.
        if (e.code == CTAP.Error.PIN_INVALID.code) activity.onKeyError(activity.describe(e)) else activity.finishWith(null, e)
    } catch (e: Exception) {
        activity.finishWith(null, e)
    }
}
