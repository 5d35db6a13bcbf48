/*
 * JCA-based helpers for the CTAP PIN exchange and WebAuthn output: hashing, truncated HMAC,
 * AES-CBC, P-256 keys, ECDH, COSE key conversion both ways and unpadded base64url. ecdh joins a
 * p256 private key with a peer key from ecPublicKey and returns 32 bytes, a key length that both
 * aes and hmac16 accept.
 */
package pl.obratia.authnkey

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * sha256(a, b) hashes the concatenation, the same as sha256(a + b).
 */
fun sha256(vararg parts: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").run { parts.forEach { update(it) }; digest() }

// PIN/UV auth protocol 1: the first 16 bytes of HMAC-SHA-256.
fun hmac16(key: ByteArray, data: ByteArray): ByteArray =
    Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data).copyOf(16) }

// AES-256-CBC with an all-zero IV and no padding, as PIN protocol 1 has it.
fun aes(key: ByteArray, data: ByteArray, encrypt: Boolean): ByteArray = Cipher.getInstance("AES/CBC/NoPadding").run {
    // With no padding, data must be a multiple of 16 bytes or doFinal throws.
    init(if (encrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16)))
    doFinal(data)
}

fun p256(): KeyPair = KeyPairGenerator.getInstance("EC").run { initialize(ECGenParameterSpec("secp256r1")); generateKeyPair() }

// SHA-256 of the ECDH shared point's x coordinate.
fun ecdh(own: PrivateKey, peer: ECPublicKey): ByteArray =
    sha256(KeyAgreement.getInstance("ECDH").run { init(own); doPhase(peer, true); generateSecret() })

/**
 * toByteArray may add a sign byte or drop leading zeros: a 33-byte result loses its first byte and
 * a 31-byte one gains a leading zero.
 */
private fun BigInteger.bytes32() = toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

// An EC2 P-256 COSE key: {1: 2, 3: alg, -1: 1, -2: x, -3: y}.
fun coseKey(key: ECPublicKey, alg: Int) = CborMapEncoder().apply {
    to(2, 1); to(alg, 3); to(1, -1); to(key.w.affineX.bytes32(), -2); to(key.w.affineY.bytes32(), -3)
}

fun ecPublicKey(cose: Map<*, *>): ECPublicKey {
    val params = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }.getParameterSpec(ECParameterSpec::class.java)
    // Sign 1 keeps a coordinate with its top bit set positive. Only -2 and -3 are read, and the
    // curve is always taken as P-256.
    val point = ECPoint(BigInteger(1, cose[-2] as ByteArray), BigInteger(1, cose[-3] as ByteArray))
    return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params)) as ECPublicKey
}

fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

fun unb64(text: String): ByteArray = Base64.getUrlDecoder().decode(text)
