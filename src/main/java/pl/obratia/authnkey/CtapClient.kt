/*
 * Talks CTAP2 to a security key over any FidoTransport. send frames a command byte with an
 * optional CBOR map, runs the exchange on the IO dispatcher, and turns the first answer byte into
 * either a decoded map or an exception. getInfo, pinRetries and pinToken are all built on send.
 * pinToken calls pinRetries first, so a key with no tries left fails before any key agreement.
 * DeviceInfo, UvMethod, Transport, Algorithm and Aaguid give typed views of the getInfo answer.
 */
package pl.obratia.authnkey

import java.nio.ByteBuffer
import java.security.interfaces.ECPublicKey
import java.util.UUID
import androidx.transition.TransitionHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CtapClient {
    // Sends one CTAP2 command; a non-zero status is raised, as PinBlocked and UvBlocked where it says so.
    suspend fun send(transport: FidoTransport, command: Int, request: CborMapEncoder? = null): Map<*, *> = withContext(Dispatchers.IO) {
        // For UsbTransport this is false until init has agreed a channel, and again after close,
        // so a stale transport fails here with NotConnected.
        if (!transport.isConnected) throw AuthnkeyError.NotConnected()
        // The request is the command byte followed by the encoded map, or that byte alone when
        // request is null.
        val response = transport.transceive(byteArrayOf(command.toByte()) + (request?.encode() ?: ByteArray(0)))
        // The mask turns the signed byte into 0..255, e.g. byte -1 becomes 255, so it compares
        // with the unsigned status codes.
        when (val status = response[0].toInt() and 0xff) {
            // Success with nothing after the status byte yields an empty map rather than an error;
            // a body that is not a map throws ClassCastException.
            0 -> if (response.size > 1) CborDecoder(response, 1).read() as Map<*, *> else emptyMap<Any, Any>()
            // fromCode must know these codes, since the !! throws otherwise.
            CTAP.Error.PIN_BLOCKED.code, CTAP.Error.PIN_AUTH_BLOCKED.code -> throw AuthnkeyError.PinBlocked(TransitionHelper.fromCode(status)!!.name)
            CTAP.Error.UV_BLOCKED.code -> throw AuthnkeyError.UvBlocked(TransitionHelper.fromCode(status)!!.name)
            else -> throw CtapException(status)
        }
    }

    suspend fun getInfo(transport: FidoTransport) = DeviceInfo(send(transport, 4))

    /**
     * Every ClientPIN request carries 1 under key 1 and the subcommand under key 2; note that to
     * takes the value first and the key second.
     */
    private fun clientPin(subCommand: Int) = CborMapEncoder().apply { to(1, 1); to(subCommand, 2) }

    /**
     * Reads the count from key 3 of the answer; the cast throws if the key leaves it out.
     */
    suspend fun pinRetries(transport: FidoTransport) = send(transport, 6, clientPin(1))[3] as Int

    // PIN/UV auth protocol 1: ECDH with the key's agreement key, the PIN hash sent encrypted, the token decrypted.
    suspend fun pinToken(transport: FidoTransport, pin: String): ByteArray {
        if (pinRetries(transport) == 0) throw AuthnkeyError.PinBlocked("PIN blocked")
        // Any failure, whether in the request, a PinBlocked or CtapException from send, or the
        // conversion of key 1 into an EC public key, is reported as PinProtocolInitFailed.
        val peer = runCatching { ecPublicKey(send(transport, 6, clientPin(2))[1] as Map<*, *>) }
            .getOrElse { throw AuthnkeyError.PinProtocolInitFailed() }
        // A fresh key pair is made for every token, so no agreement state is kept between calls.
        val own = p256()
        val shared = ecdh(own.private, peer)
        val request = clientPin(5).apply {
            to(coseKey(own.public as ECPublicKey, -25), 3)
            // The PIN hash and the returned token both go through aes with the same shared secret:
            // true to encrypt, false to decrypt.
            to(aes(shared, sha256(pin.toByteArray()).copyOf(16), true), 6)
        }
        // The decrypted token is what FidoCommands.UvMode.Pin carries into hmac16 and what
        // MainActivity hands to CredentialManagement.
        return aes(shared, send(transport, 6, request)[2] as ByteArray, false)
    }
}

@JvmInline
value class Transport(val value: String)

class Algorithm(val type: String?, val alg: CoseAlgorithm?)

// The FIDO registry's user verification methods, each bit of uvModality in order.
enum class UvMethod {
    /**
     * uvMethods depends on this order: the entry at ordinal i is listed when bit i of uvModality
     * is set. For example, uvModality 2 lists only FINGERPRINT_INTERNAL, and inserting or
     * reordering entries shifts every later bit.
     */
    PRESENCE_INTERNAL, FINGERPRINT_INTERNAL, PASSCODE_INTERNAL, VOICEPRINT_INTERNAL, FACEPRINT_INTERNAL,
    LOCATION_INTERNAL, EYEPRINT_INTERNAL, PATTERN_INTERNAL, HANDPRINT_INTERNAL, NONE, ALL, PASSCODE_EXTERNAL,
    PATTERN_EXTERNAL
}

// authenticatorGetInfo's answer.
class DeviceInfo(private val m: Map<*, *>) {
    /**
     * A missing list gives an empty one; an element that is not a String makes the cast throw.
     */
    private fun strings(key: Int) = (m[key] as List<*>?).orEmpty().map { it as String }
    val versions = strings(1)
    val extensions = strings(2)
    val aaguid = m[3] as ByteArray?
    val options = (m[4] as Map<*, *>?).orEmpty().entries.associate { it.key as String to it.value as Boolean }
    /**
     * This and the other unlabelled fields keep the decoded object as it is, uncast.
     */
    val maxMsgSize = m[5]
    val pinUvAuthProtocols = (m[6] as List<*>?).orEmpty().filterNotNull()
    val maxCredentialCountInList = m[7]
    val maxCredentialIdLength = m[8]
    val transports = strings(9).map { Transport(it) }
    val algorithms = (m[10] as List<*>?).orEmpty().map { it as Map<*, *>
        // Entries are read by text keys "type" and "alg"; an alg gives a CoseAlgorithm with that
        // id, and a missing one gives null.
        Algorithm(it["type"] as String?, (it["alg"] as Int?)?.let { id -> CoseAlgorithm().also { alg -> alg.id = id } })
    }
    val minPinLength = m[13]
    val firmwareVersion = m[14]
    val uvModality = m[18] as Int?
    val uvMethods = UvMethod.entries.filter { uvModality != null && uvModality and (1 shl it.ordinal) != 0 }
}

class Aaguid(val bytes: ByteArray) {
    /**
     * The bytes are read as two big-endian longs, the high half first, giving the usual hyphenated
     * UUID text; fewer than 16 bytes throw BufferUnderflowException.
     */
    override fun toString() = ByteBuffer.wrap(bytes).let { UUID(it.long, it.long) }.toString()
}
