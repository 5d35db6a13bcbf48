/*
 * Round-trips a nested value through cbor and CborDecoder, with integers on both sides of 24, 256
 * and 65536, a value beyond 32 bits, non-ASCII text, nested maps and a 70000-byte string.
 */
package pl.obratia.authnkey

import org.junit.Assert.assertEquals
import org.junit.Test

class CborTest {
    @Test
    fun decodesWhatItEncodesAcrossLengthBoundaries() {
        val value = mapOf(1 to listOf(23, 24, 255, 256, 65536, -1, -24, -25, -256, -257, 5_000_000_000L, true, false, null),
            "text" to "zażółć", -2 to mapOf("k" to List(300) { it }))
        val bytes = ByteArray(70000) { it.toByte() }
        val decoded = CborDecoder(cbor(listOf(value, bytes))).read() as List<*>
        assertEquals(value, decoded[0])
        assertEquals(bytes.toList(), (decoded[1] as ByteArray).toList())
    }
}
