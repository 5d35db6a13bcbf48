/*
 * Builds CTAP2 sign-in and registration requests from WebAuthn request JSON, sends them through
 * CtapClient.send and reads the answers. Both builders share descriptors for credential lists and
 * pinAuth for the PIN token's HMAC, so a UvMode.Pin request always carries the HMAC of the client
 * data hash with protocol 1 beside it. getAssertion follows its first answer with one further
 * request for each extra credential the key reports.
 */
package pl.obratia.authnkey

import org.json.JSONObject

object FidoCommands {
    class User(val id: ByteArray?, val name: String?, val displayName: String?)

    // The key may leave out the credential when the allowList names only one.
    class GetAssertionResponse(m: Map<*, *>, allowed: ByteArray? = null) {
        /**
         * When the answer has no credential, the id falls back to allowed, which getAssertion sets
         * only for a one-entry allowList; with neither, the cast to ByteArray throws.
         */
        val credentialId = ((m[1] as Map<*, *>?)?.get("id") ?: allowed) as ByteArray
        val authData = m[2] as ByteArray
        val signature = m[3] as ByteArray
        val user = (m[4] as Map<*, *>?)?.let { User(it["id"] as ByteArray?, it["name"] as String?, it["displayName"] as String?) }
        /**
         * A missing count means one credential, so getAssertion sends no follow-up requests.
         */
        val numberOfCredentials = m[5] as Int? ?: 1
    }

    // How the user is verified: the key's own verification, or a PIN token (null: presence only).
    sealed interface UvMode {
        object BuiltIn : UvMode
        /**
         * In makeCredential, BuiltIn sets the uv option, while a Pin token only feeds pinAuth and
         * leaves uv unset.
         */
        class Pin(val token: ByteArray) : UvMode
    }

    private fun CborMapEncoder.descriptors(key: Int, ids: List<ByteArray>) {
        // An empty list writes nothing, so the key sees no list at all rather than an empty array.
        if (ids.isNotEmpty()) array(key) { ids.forEach { id -> map(DumpLambda(2).also { it.captured = id }) } }
    }

    private fun CborMapEncoder.pinAuth(key: Int, uv: UvMode?, clientDataHash: ByteArray) {
        // The HMAC goes under key and the protocol number 1 under key + 1: 6 and 7 for
        // getAssertion, 8 and 9 for makeCredential. With BuiltIn or null, nothing is added.
        if (uv is UvMode.Pin) { to(hmac16(uv.token, clientDataHash), key); to(1, key + 1) }
    }

    /**
     * Decodes each entry's base64 "id" in order; a null array gives an empty list, and an entry
     * without "id" makes getString throw JSONException.
     */
    fun ids(list: org.json.JSONArray?) = List(list?.length() ?: 0) { unb64(list!!.getJSONObject(it).getString("id")) }

    // authenticatorGetAssertion, then authenticatorGetNextAssertion while numberOfCredentials says more.
    suspend fun getAssertion(transport: FidoTransport, request: JSONObject, clientDataHash: ByteArray, uv: UvMode?): List<GetAssertionResponse> {
        val cbor = CborMapEncoder()
        cbor.to(request.getString("rpId"), 1)
        cbor.to(clientDataHash, 2)
        // Kept so that a single allowed id can stand in for a credential the key leaves out of its
        // answer.
        val allowList = ids(request.optJSONArray("allowCredentials"))
        cbor.descriptors(3, allowList)
        cbor.map(5, DumpLambda(4).also { it.captured = uv })
        cbor.pinAuth(6, uv, clientDataHash)
        val first = GetAssertionResponse(CtapClient.send(transport, 2, cbor), allowList.singleOrNull())
        // Follow-up answers get no allowed fallback; a count of 3 sends command 8 twice, and a
        // count of 1 sends nothing more.
        return listOf(first) + List(first.numberOfCredentials - 1) { GetAssertionResponse(CtapClient.send(transport, 8)) }
    }

    // authenticatorMakeCredential from a WebAuthn creation request; ES256 when it names no algorithm.
    suspend fun makeCredential(transport: FidoTransport, request: JSONObject, clientDataHash: ByteArray, uv: UvMode?): Map<*, *> {
        val rp = request.getJSONObject("rp")
        val user = request.getJSONObject("user")
        val params = request.optJSONArray("pubKeyCredParams")
        // Each entry needs "type" and "alg", or getString and getInt throw; the JSON order is the
        // order sent.
        val algorithms = ArrayList(List(params?.length() ?: 0) { params!!.getJSONObject(it).let { p -> Pair(p.getString("type"), p.getInt("alg")) } })
        // A missing array and an empty one both fall back to the single ES256 entry.
        if (algorithms.isEmpty()) algorithms.add(Pair("public-key", CredentialProviderActivity.EC2_P256_ALGORITHM_ID))
        val selection = request.optJSONObject("authenticatorSelection") ?: JSONObject()
        val options = LinkedHashMap<String, Any?>()
        // residentKey "required" or "preferred", or requireResidentKey true, asks for a resident
        // key; "discouraged" or nothing gives rk false, which is still sent.
        options["rk"] = selection.optString("residentKey") in setOf("required", "preferred") || selection.optBoolean("requireResidentKey")
        if (uv is UvMode.BuiltIn) options["uv"] = true
        val cbor = CborMapEncoder()
        cbor.to(clientDataHash, 1)
        // rp needs "id", and "name" is sent only when present; the keys inside are text, unlike
        // the outer integer keys.
        cbor.map(2) { to(rp.getString("id"), "id"); if (rp.has("name")) to(rp.getString("name"), "name") }
        cbor.map(3) {
            // The user id arrives base64 in the JSON and is sent as the decoded bytes.
            to(unb64(user.getString("id")), "id")
            to(user.getString("name"), "name")
            if (user.has("displayName")) to(user.getString("displayName"), "displayName")
        }
        cbor.array(4, DumpLambda(5).also { it.captured = algorithms })
        cbor.descriptors(5, ids(request.optJSONArray("excludeCredentials")))
        cbor.map(7, DumpLambda(6).also { it.captured = options })
        cbor.pinAuth(8, uv, clientDataHash)
        // The answer map is returned unparsed; any non-zero status has already been thrown by
        // send.
        return CtapClient.send(transport, 1, cbor)
    }
}
