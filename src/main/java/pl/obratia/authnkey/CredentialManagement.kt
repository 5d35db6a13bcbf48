/*
 * Collects every credential stored on a key by walking its RPs and, within each RP, that RP's
 * credentials. send builds each request map: the subcommand goes under 1 and params under 2. When
 * auth is set, protocol 1 goes under 3, and an hmac16 over the subcommand byte and the encoded
 * params goes under 4.
 */
package pl.obratia.authnkey

class CredentialItem(@JvmField val rpId: String, @JvmField val credential: CredentialManagement.Credential)

// authenticatorCredentialManagement (or its preview command): every RP on the key and its credentials.
object CredentialManagement {
    class Credential(@JvmField val userName: String?, @JvmField val userDisplayName: String?)

    suspend fun credentials(session: CtapSession, pinToken: ByteArray): List<CredentialItem> {
        val command = if (session.deviceInfo?.options?.get("credMgmt") == true) 0x0A else 0x41
        suspend fun send(subCommand: Int, params: CborMapEncoder? = null, auth: Boolean = false) = CtapClient.send(session.transport, command, CborMapEncoder().apply {
            to(subCommand, 1)
            if (params != null) to(params, 2)
            if (auth) { to(1, 3); to(hmac16(pinToken, byteArrayOf(subCommand.toByte()) + (params?.encode() ?: ByteArray(0))), 4) }
        })
        val items = ArrayList<CredentialItem>()
        var rp = try { send(2, auth = true) } catch (e: CtapException) {
            // A key with no credentials answers the first step with NO_CREDENTIALS, which gives an
            // empty list rather than an error.
            if (e.code == CTAP.Error.NO_CREDENTIALS.code) return items else throw e
        }
        /**
         * The first reply already describes the first RP, so only later ones are fetched: a count
         * of 3 sends 2, then 3, then 3.
         */
        for (i in 0 until rp[5] as Int) {
            if (i > 0) rp = send(3)
            val rpId = (rp[3] as Map<*, *>)["id"] as String
            var credential = send(4, CborMapEncoder().apply { to(rp[4], 1) }, true)
            for (j in 0 until credential[9] as Int) {
                if (j > 0) credential = send(5)
                val user = credential[6] as Map<*, *>
                items.add(CredentialItem(rpId, Credential(user["name"] as String?, user["displayName"] as String?)))
            }
        }
        return items
    }
}
