// Stand-in for a FIDO2 security key, a device these machines lack: a software CTAP2 authenticator with its own
// P-256 keys, PIN (PIN/UV auth protocol 1) and stored credentials, computing every answer. It answers ISO 7816
// APDUs (NFC) and CTAPHID packets (USB) through the shadows in KeyShadows.kt.
package pl.obratia.authnkey

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey

class StandInKey(var pin: String? = "1234", val uv: Boolean = false, val applet: Boolean = true) {
    class Credential(val id: ByteArray, val rpId: String, val user: Map<*, *>, val key: KeyPair, val resident: Boolean) {
        var counter = 0
    }

    class Status(val error: CTAP.Error) : Exception()

    val credentials = ArrayList<Credential>()
    var retries = 8
    val aaguid = sha256("stand-in key".toByteArray()).copyOf(16)
    private val agreement = p256()
    private val pinToken = random(32)
    private val pending = HashMap<Int, ArrayDeque<Map<Int, Any?>>>()
    private val nfcOut = ArrayDeque<ByteArray>()
    private val hidIn = ByteArrayOutputStream()
    private var hidLength = 0
    private var hidCommand = 0

    fun add(rpId: String, name: String, displayName: String? = null, resident: Boolean = true) =
        Credential(random(32), rpId, mapOf("id" to random(16), "name" to name, "displayName" to displayName).filterValues { it != null }, p256(), resident)
            .also { credentials.add(it) }

    private fun random(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }

    fun ctap(request: ByteArray): ByteArray = try {
        val m = if (request.size > 1) CborDecoder(request, 1).read() as Map<*, *> else emptyMap<Any, Any>()
        byteArrayOf(0) + (command(request[0].toInt(), m)?.let { cbor(it) } ?: ByteArray(0))
    } catch (e: Status) {
        byteArrayOf(e.error.code.toByte())
    }

    private fun command(command: Int, m: Map<*, *>): Map<Int, Any?>? = when (command) {
        4 -> mapOf(1 to listOf("FIDO_2_0", "FIDO_2_1"), 2 to listOf<String>(), 3 to aaguid,
            4 to mapOf("rk" to true, "up" to true, "clientPin" to (pin != null), "credMgmt" to true) + (if (uv) mapOf("uv" to true) else mapOf()),
            5 to 1200, 6 to listOf(1), 7 to 8, 8 to 128, 9 to listOf("nfc", "usb"), 10 to listOf(mapOf("alg" to -7, "type" to "public-key")),
            13 to 4, 14 to 1, 18 to if (uv) 0x802 else 0x800)
        6 -> clientPin(m)
        1 -> makeCredential(m)
        2 -> getAssertion(m)
        8 -> next(8)
        // Only enumerateRPsBegin and enumerateCredentialsBegin are served; getCredsMetadata,
        // deleteCredential and the other subcommands fall to next and answer NOT_ALLOWED, unlike a
        // real CTAP 2.1 key.
        0x0A, 0x41 -> if (m[1] == 2 || m[1] == 4) credentialManagement(m) else next(m[1] as Int)
        else -> throw Status(CTAP.Error.INVALID_COMMAND)
    }

    // The answers that getNextAssertion, getNextRP or getNextCredential hand out in turn.
    private fun next(command: Int) = pending[command]?.removeFirstOrNull() ?: throw Status(CTAP.Error.NOT_ALLOWED)

    /**
     * Only getPINRetries, getKeyAgreement and getPINToken are served; setPIN, changePIN and later
     * subcommands give INVALID_SUBCOMMAND, unlike a real CTAP 2.1 key.
     */
    private fun clientPin(m: Map<*, *>): Map<Int, Any?> = when (m[2]) {
        1 -> mapOf(3 to retries)
        2 -> mapOf(1 to coseKey(agreement.public as ECPublicKey, -25))
        5 -> {
            if (retries == 0) throw Status(CTAP.Error.PIN_BLOCKED)
            val shared = ecdh(agreement.private, ecPublicKey(m[3] as Map<*, *>))
            if (!aes(shared, m[6] as ByteArray, false).contentEquals(sha256((pin ?: throw Status(CTAP.Error.PIN_NOT_SET)).toByteArray()).copyOf(16))) {
                // Wrong PINs only count down retries; a real CTAP2 key also answers
                // PIN_AUTH_BLOCKED after three misses in a row until it is power-cycled.
                throw Status(if (--retries == 0) CTAP.Error.PIN_BLOCKED else CTAP.Error.PIN_INVALID)
            }
            retries = 8
            mapOf(2 to aes(shared, pinToken, true))
        }
        else -> throw Status(CTAP.Error.INVALID_SUBCOMMAND)
    }

    // True when the request carries a valid pinUvAuthParam, or asks for the key's own verification and it has one.
    private fun verified(param: Any?, message: ByteArray, options: Map<*, *>?): Boolean {
        if (options?.get("uv") == true && !uv) throw Status(CTAP.Error.INVALID_OPTION)
        if (param == null) return options?.get("uv") == true
        if (!hmac16(pinToken, message).contentEquals(param as ByteArray)) throw Status(CTAP.Error.PIN_AUTH_INVALID)
        return true
    }

    private fun authData(rpId: String, flags: Int, counter: Int) =
        sha256(rpId.toByteArray()) + byteArrayOf(flags.toByte()) + ByteBuffer.allocate(4).putInt(counter).array()

    private fun makeCredential(m: Map<*, *>): Map<Int, Any?> {
        val uvDone = verified(m[8], m[1] as ByteArray, m[7] as Map<*, *>?)
        if (!uvDone && pin != null) throw Status(CTAP.Error.PUAT_REQUIRED)
        val rpId = (m[2] as Map<*, *>)["id"] as String
        if ((m[4] as List<*>).none { (it as Map<*, *>)["alg"] == -7 }) throw Status(CTAP.Error.UNSUPPORTED_ALGORITHM)
        val excluded = (m[5] as List<*>?).orEmpty().map { (it as Map<*, *>)["id"] as ByteArray }
        if (credentials.any { c -> c.rpId == rpId && excluded.any { it.contentEquals(c.id) } }) throw Status(CTAP.Error.CREDENTIAL_EXCLUDED)
        // Never waits for a touch, and never replaces a resident credential with the same RP and
        // user id as a real key does, so each call adds one more.
        val c = Credential(random(32), rpId, m[3] as Map<*, *>, p256(), (m[7] as Map<*, *>?)?.get("rk") == true)
        credentials.add(c)
        val data = authData(rpId, 0x41 or (if (uvDone) 4 else 0), c.counter) + aaguid +
            byteArrayOf(0, c.id.size.toByte()) + c.id + coseKey(c.key.public as ECPublicKey, -7).encode()
        return mapOf(1 to "none", 2 to data, 3 to mapOf<String, Any>())
    }

    private fun getAssertion(m: Map<*, *>): Map<Int, Any?> {
        val rpId = m[1] as String
        val hash = m[2] as ByteArray
        val flags = 1 or (if (verified(m[6], hash, m[5] as Map<*, *>?)) 4 else 0)
        val allow = (m[3] as List<*>?)?.map { (it as Map<*, *>)["id"] as ByteArray }
        val found = credentials.filter { c -> c.rpId == rpId && (allow?.any { it.contentEquals(c.id) } ?: c.resident) }
        if (found.isEmpty()) throw Status(CTAP.Error.NO_CREDENTIALS)
        // Signs every matching credential and raises all their counters up front, where a real key
        // signs each one only when getNextAssertion asks for it.
        val answers = found.map { c ->
            val data = authData(rpId, flags, ++c.counter)
            val signature = Signature.getInstance("SHA256withECDSA").run { initSign(c.key.private); update(data + hash); sign() }
            mapOf(1 to mapOf("id" to c.id, "type" to "public-key"), 2 to data, 3 to signature, 4 to if (c.resident) c.user else null)
        }
        pending[8] = ArrayDeque(answers.drop(1))
        return if (allow == null && found.size > 1) answers[0] + (5 to found.size) else answers[0]
    }

    private fun credentialManagement(m: Map<*, *>): Map<Int, Any?> {
        val params = m[2] as Map<*, *>?
        verified(m[4] ?: throw Status(CTAP.Error.PUAT_REQUIRED), byteArrayOf((m[1] as Int).toByte()) + (if (params != null) cbor(params) else ByteArray(0)), null)
        val resident = credentials.filter { it.resident }
        val answers = if (m[1] == 2) resident.map { it.rpId }.distinct().map { mapOf(3 to mapOf("id" to it), 4 to sha256(it.toByteArray())) }
        else resident.filter { sha256(it.rpId.toByteArray()).contentEquals(params!![1] as ByteArray) }
            .map { mapOf(6 to it.user, 7 to mapOf("id" to it.id, "type" to "public-key"), 8 to coseKey(it.key.public as ECPublicKey, -7)) }
        if (answers.isEmpty()) throw Status(CTAP.Error.NO_CREDENTIALS)
        pending[m[1] as Int + 1] = ArrayDeque(answers.drop(1))
        return answers[0] + ((if (m[1] == 2) 5 else 9) to answers.size)
    }

    // ISO 7816: SELECT of the FIDO applet, NFCCTAP_MSG (short or extended length); answers in frames of at most
    // 128 bytes, the rest through GET RESPONSE after 61xx.
    fun apdu(apdu: ByteArray): ByteArray {
        when ((apdu[0].toInt() and 0xff) shl 8 or (apdu[1].toInt() and 0xff)) {
            0x00A4 -> return if (applet && apdu.copyOfRange(5, 13).contentEquals(NfcTransport.AID)) "FIDO_2_0".toByteArray() + byteArrayOf(0x90.toByte(), 0)
                else byteArrayOf(0x6A, 0x82.toByte())
            0x8010 -> {
                val data = if (apdu[4].toInt() != 0) apdu.copyOfRange(5, 5 + (apdu[4].toInt() and 0xff))
                else apdu.copyOfRange(7, 7 + ((apdu[5].toInt() and 0xff) shl 8 or (apdu[6].toInt() and 0xff)))
                nfcOut.clear()
                ctap(data).asList().chunked(128).forEach { nfcOut.add(it.toByteArray()) }
            }
            0x00C0 -> {}
            else -> return byteArrayOf(0x6D, 0)
        }
        val chunk = nfcOut.removeFirst()
        val left = nfcOut.firstOrNull()?.size
        return chunk + if (left == null) byteArrayOf(0x90.toByte(), 0) else byteArrayOf(0x61, left.toByte())
    }

    // CTAPHID: packets gathered into a message; INIT opens a channel, CBOR answers after a KEEPALIVE.
    fun hid(packet: ByteArray): List<ByteArray> {
        val channel = packet.copyOf(4)
        if (packet[4] < 0) {
            hidCommand = packet[4].toInt() and 0x7f
            hidLength = (packet[5].toInt() and 0xff) shl 8 or (packet[6].toInt() and 0xff)
            hidIn.reset()
            hidIn.write(packet, 7, minOf(57, hidLength))
        } else hidIn.write(packet, 5, minOf(59, hidLength - hidIn.size()))
        if (hidIn.size() < hidLength) return listOf()
        val data = hidIn.toByteArray()
        // Channels are not tracked and sequence numbers are not checked. Every command but INIT
        // and CBOR, PING included, answers ERROR, while a real key echoes PING.
        return when (hidCommand) {
            0x06 -> packets(channel, 0x06, data + random(4) + byteArrayOf(2, 1, 0, 0, 4))
            0x10 -> packets(channel, 0x3B, byteArrayOf(1)) + packets(channel, 0x10, ctap(data))
            else -> packets(channel, 0x3F, byteArrayOf(1))
        }
    }

    private fun packets(channel: ByteArray, command: Int, data: ByteArray): List<ByteArray> {
        val first = channel + byteArrayOf((command or 0x80).toByte(), (data.size shr 8).toByte(), data.size.toByte()) + data.take(57)
        return listOf(first.copyOf(64)) + data.drop(57).chunked(59).mapIndexed { i, part -> (channel + i.toByte() + part).copyOf(64) }
    }

    companion object {
        // The key held to the phone or plugged in.
        var current: StandInKey? = null
    }
}
