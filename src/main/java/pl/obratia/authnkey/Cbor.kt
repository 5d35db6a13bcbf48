/*
 * Encodes and decodes the CBOR used in key messages: integers, byte and text strings, arrays,
 * maps, booleans and null. CborDecoder reads from pos and leaves pos just past the item, recursing
 * for arrays and maps. The encoders only collect entries through builder lambdas, and cbor writes
 * them. Nothing sorts map keys, so the bytes follow the order in which entries were added.
 */
package pl.obratia.authnkey

import java.io.ByteArrayOutputStream

// Reads one CBOR item at pos; maps come back as LinkedHashMap, arrays as List, small integers as Int.
class CborDecoder() {
    @JvmField var data: Any? = null
    @JvmField var pos = 0

    constructor(bytes: ByteArray, start: Int = 0) : this() {
        data = bytes
        pos = start
    }

    fun read(): Any? {
        val bytes = data as ByteArray
        val head = bytes[pos++].toInt() and 0xff
        val info = head and 0x1f
        // Info 24 to 27 means 1, 2, 4 or 8 big-endian bytes follow: head 0x19 then 0x01 0xF4 gives
        // n = 500.
        var n = if (info < 24) info.toLong() else 0L
        if (info in 24..27) repeat(1 shl (info - 24)) { n = (n shl 8) or (bytes[pos++].toLong() and 0xff) }
        fun int(v: Long): Any = if (v.toInt().toLong() == v) v.toInt() else v
        return when (head shr 5) {
            0 -> int(n)
            // Negative integers store -1 - n: head 0x26 has n = 6 and decodes to -7.
            1 -> int(-1 - n)
            2, 3 -> bytes.copyOfRange(pos, pos + n.toInt()).also { pos += n.toInt() }.let { if (head shr 5 == 3) String(it) else it }
            4 -> List(n.toInt()) { read() }
            // The key is read before the value, and a repeated key keeps its later value.
            5 -> LinkedHashMap<Any?, Any?>().also { repeat(n.toInt()) { _ -> it[read()] = read() } }
            else -> when (info) { 20 -> false; 21 -> true; else -> null }
        }
    }
}

class CborMapEncoder {
    val entries = ArrayList<Pair<Any, Any?>>()

    /**
     * The value comes first and the key second: to(subCommand, 1) stores subCommand under key 1.
     */
    fun to(value: Any?, key: Any) { entries.add(Pair(key, value)) }

    fun map(key: Any, build: CborMapEncoder.() -> Any?) = to(CborMapEncoder().also { it.build() }, key)

    fun array(key: Any, build: CborArrayEncoder.() -> Any?) = to(CborArrayEncoder().also { it.build() }, key)

    fun encode(): ByteArray = cbor(this)

    companion object {
        fun bytes(value: ByteArray): Any = value
    }
}

class CborArrayEncoder {
    val items = ArrayList<Any?>()

    fun map(build: CborMapEncoder.() -> Any?) { items.add(CborMapEncoder().also { it.build() }) }
}

// Encodes the value, with maps in the order their entries were added.
fun cbor(value: Any?): ByteArray = ByteArrayOutputStream().also { it.item(value) }.toByteArray()

private fun ByteArrayOutputStream.head(major: Int, n: Long) {
    val size = when { n < 24 -> 0; n < 0x100 -> 1; n < 0x10000 -> 2; n < 0x100000000 -> 4; else -> 8 }
    // The extra byte count 1, 2, 4 or 8 becomes info 24, 25, 26 or 27; n = 500 under major 0
    // writes 0x19, 0x01, 0xF4.
    write((major shl 5) or (if (size == 0) n.toInt() else 24 + Integer.numberOfTrailingZeros(size)))
    // write keeps only the low 8 bits, so shifting down writes the bytes big-endian.
    for (i in size - 1 downTo 0) write((n shr (8 * i)).toInt())
}

private fun ByteArrayOutputStream.item(value: Any?) {
    when (value) {
        null -> write(0xf6)
        is Boolean -> write(if (value) 0xf5 else 0xf4)
        is Int, is Long -> (value as Number).toLong().let { if (it < 0) head(1, -1 - it) else head(0, it) }
        is ByteArray -> { head(2, value.size.toLong()); write(value) }
        is String -> value.toByteArray().let { head(3, it.size.toLong()); write(it) }
        is CborMapEncoder -> { head(5, value.entries.size.toLong()); value.entries.forEach { item(it.first); item(it.second) } }
        is CborArrayEncoder -> item(value.items)
        is Map<*, *> -> { head(5, value.size.toLong()); value.forEach { (k, v) -> item(k); item(v) } }
        is List<*> -> { head(4, value.size.toLong()); value.forEach { item(it) } }
        else -> throw IllegalArgumentException("no CBOR for $value")
    }
}
