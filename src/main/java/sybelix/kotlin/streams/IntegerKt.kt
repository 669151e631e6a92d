/*
 * Helpers that treat an Int as a Unicode code point: utf8Size picks the UTF-8 byte count by range,
 * and toUtf8 uses that count to write one byte, several bytes, or throw.
 */
package sybelix.kotlin.streams

import java.nio.charset.CharacterCodingException

/**
 * Negative values and values from 0x110000 up give -1, which toUtf8 turns into a
 * CharacterCodingException.
 */
internal fun Int.utf8Size(): Int {
    return when (this) {
        in 0 until 0x80 -> 1
        in 0x80 until 0x800 -> 2
        in 0x800 until 0x10000 -> 3
        in 0x10000 until 0x110000 -> 4
        else -> -1
    }
}

internal fun Int.isCodePointAscii(): Boolean {
    return this in 0..0x07F
}

@Throws(CharacterCodingException::class)
internal fun Int.toUtf8(buffer: ByteArray, offset: Int = 0): Int {
    var codePoint = this
    val bytes = utf8Size()
    return when (bytes) {
        1 -> {
            buffer[offset] = codePoint.toByte()
            bytes
        }
        in 2..4 -> {
            var check = 0x0080
            var mask = 0x0040
            // Continuation bytes are filled from last to first with the low 6 bits plus 0x80, and
            // each pass adds one more lead bit to check; e.g. 0x20AC gives AC, then 82, then a
            // lead of 0x2 or 0xE0 = E2.
            for (i in bytes - 1 downTo 1) {
                buffer[offset + i] = ((codePoint and 0x3F) or 0x80).toByte()
                check = check or mask
                mask = mask shr 1
                codePoint = codePoint shr 6
            }
            buffer[offset] = (codePoint or check).toByte()
            bytes
        }
        else -> throw CharacterCodingException()
    }
}
