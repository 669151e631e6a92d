/*
 * Reads integers and a single UTF-8 character from byte arrays, copies bytes between arrays, and
 * computes table-driven CRC-16 and CRC-32 checksums. The integer readers OR one byte into bit
 * position i*8 per step. When the requested order equals nativeByteOrder they take bytes from the
 * front; otherwise they take them from the back. The CRC functions and their ByteArea overloads
 * share processCrcData and two lazily built 256-entry tables.
 */
package sybelix.kotlin.streams

import java.math.BigInteger
import java.nio.charset.CharacterCodingException

/**
 * All bits set. crc32 inverts the register at the end when finalize is true.
 */
const val CRC32_START_VALUE = -0x1
const val CRC16_START_VALUE = 0x0

private const val CRC_TABLE_SIZE = 256
private const val CRC16_MAGIC = 0xA001
private const val CRC32_MAGIC = -0x12477ce0    //0xEDB88320L

fun ByteArray.asArea(size: Int, offset: Int = 0) = ByteArea(this, size, offset)

/**
 * Copies length bytes from src, starting at srcOffset, into this array at offset. Unlike copyTo,
 * it returns Unit.
 */
fun ByteArray.copyFrom(length: Int, src: ByteArray, offset: Int = 0, srcOffset: Int = 0) = System.arraycopy(src, srcOffset, this, offset, length)

/**
 * Returns dest, so the call can be chained.
 */
fun ByteArray.copyTo(length: Int, dest: ByteArray, offset: Int = 0, destOffset: Int = 0) : ByteArray {
    System.arraycopy(this, offset, dest, destOffset, length)
    return dest
}

/**
 * Throws if nativeByteOrder is Unknown. Example: two bytes 0x00, 0x80 in native order give 0x8000.
 * Bit 15 is set, so the result is sign-extended to -32768.
 */
fun ByteArray.toInteger(bytes: Int = 8, signed: Boolean = true, byteOrder: ByteOrder = nativeByteOrder, offset: Int = 0) : Long {
    require(bytes in 1..8)
    require(nativeByteOrder != ByteOrder.Unknown)

    val sameOrder = (byteOrder == nativeByteOrder)

    var value = 0L

    for (i in 0 until bytes) {
        val index = offset + if (sameOrder) i else bytes - 1 - i
        value = value or ((this[index].toLong() and 0xFFL) shl (i * 8))
    }

    // With 8 bytes the sign bit already sits in bit 63, so no extension is needed.
    if (signed && bytes < 8) {
        val mask = 0x1L shl (bytes * 8 - 1)
        if ((value and mask) != 0L)
            value = value or (-1L shl (bytes * 8))
    }

    return value
}

@ExperimentalUnsignedTypes
fun ByteArray.toUnsigned(bytes: Int = 8, byteOrder: ByteOrder = nativeByteOrder, offset: Int = 0) : ULong {
    require(bytes in 1..8)
    require(nativeByteOrder != ByteOrder.Unknown)

    val sameOrder = (byteOrder == nativeByteOrder)

    var value = 0uL

    for (i in 0 until bytes) {
        val index = offset + if (sameOrder) i else bytes - 1 - i
        value = value or ((this[index].toULong() and 0xFFu) shl (i * 8))
    }

    return value
}

/**
 * Takes any byte count, with no 1..8 limit.
 */
fun ByteArray.toBigInteger(bytes: Int, signed: Boolean = true, byteOrder: ByteOrder = nativeByteOrder, offset: Int = 0) : BigInteger {
    require(nativeByteOrder != ByteOrder.Unknown)

    val sameOrder = (byteOrder == nativeByteOrder)

    var value = BigInteger.ZERO

    for (i in 0 until bytes) {
        val index = offset + if (sameOrder) i else bytes - 1 - i
        value = value.or(BigInteger.valueOf(this[index].toLong() and 0xFF).shiftLeft(i * 8))
    }

    if (signed) {
        // Checks the top bit of the bytes*8-bit value.
        if (value.shiftRight(bytes * 8 - 1) != BigInteger.ZERO) {
            val byte = BigInteger.valueOf(0xFF)
            var mask = BigInteger.ZERO
            for (i in 0 until bytes) {
                mask = mask.or(byte.shiftLeft(i * 8))
            }
            // Inverts within the mask, then negates and subtracts one, giving the two's-complement
            // value. Example: 0x80 becomes 0x7F, then -127, then -128.
            value = value.not().and(mask).negate()
            value = value.subtract(BigInteger.ONE)
        }
    }

    return value
}

private fun isBitmask(value: Byte, mask: Int) : Boolean = (value.toInt() and mask) == mask
/**
 * Returns 1 for 0xxxxxxx and -1 for a continuation byte 10xxxxxx. Otherwise it counts leading ones
 * up to 4. Example: 0xE2 (1110xxxx) gives 3, and five or more ones give -1.
 */
private fun utf8Len(value: Byte) : Int {
    if (!isBitmask(value, 0x80))
        return 1
    else if (!isBitmask(value, 0x40))
        return -1
    else {
        var i = 2
        var m = 0x20
        do {
            if (!isBitmask(value, m))
                return i
            else if (++i > 4)
                return -1
            else
                m = m shr 1
        } while (true)
    }
}

/**
 * Returns the sequence length or -1, not a boolean.
 */
fun ByteArray.hasUtf8At(offset: Int) : Int = utf8Len(this[offset])

fun ByteArray.decodeUtf8(offset: Int) : Int {
    val bytes = utf8Len(this[offset])
    if (bytes in 1..4) {
        val ch0 = this[offset].toInt()

        if (bytes == 1)
            return ch0
        else {
            // 0xFF ushr (bytes+1) keeps the lead byte's payload bits. Example: E2 82 AC gives
            // 0x2000, plus 0x80, plus 0x2C, which is 0x20AC.
            var ch = (ch0 and (0xFF ushr (bytes + 1))) shl (6 * (bytes - 1))
            var shift = 6 * (bytes - 2)
            for (i in 1 until bytes) {
                val byte = this[offset+i].toInt() and 0xFF
                // Each following byte must match 10xxxxxx, or CharacterCodingException is thrown.
                if (byte ushr 6 != 0x2)
                    throw CharacterCodingException()
                ch = ch or ((byte and 0x3F) shl shift)
                shift -= 6
            }
            return ch
        }
    } else throw CharacterCodingException()
}

private fun processCrcData(startValue: Int, data: ByteArray, offset: Int, size: Int, table: IntArray) : Int {
    var crc = startValue
    for (i in offset until offset + size) {
        var ch = data[i].toInt()
        // Only the low byte of crc xor ch is used, so the sign extension of ch has no effect.
        crc = (crc ushr 8) xor table[(crc xor ch) and 0xFF]
    }
    return crc
}

fun ByteArray.crc16(startValue: Int = CRC16_START_VALUE, offset: Int = 0, size: Int = this.size - offset) : Int
    = processCrcData(startValue, this, offset, size, crc16Table) and 0xFFFF

/**
 * With finalize false, the raw register is returned and can be passed as startValue for the next
 * chunk.
 */
fun ByteArray.crc32(startValue: Int = CRC32_START_VALUE, finalize: Boolean = true, offset: Int = 0, size: Int = this.size - offset) : Int {
    val crc = processCrcData(startValue, this, offset, size, crc32Table)
    return if (finalize) crc.inv() else crc
}

/**
 * offset is relative to the area, so it is added to the area's own offset into buffer.
 */
fun ByteArea.crc16(startValue: Int = CRC16_START_VALUE, offset: Int = 0, size: Int = this.size - offset) = buffer.crc16(startValue, this.offset + offset, size)
fun ByteArea.crc32(startValue: Int = CRC32_START_VALUE, finalize: Boolean = true, offset: Int = 0, size: Int = this.size - offset) = buffer.crc32(startValue, finalize, this.offset + offset, size)

private inline fun <T> updateValue(initValue: T, times: Int, action: (T) -> T) : T {
    var value = initValue
    for (i in 0 until times)
        value = action(value)
    return value
}

/**
 * Each entry is its index shifted right eight times, XORed with magic whenever the low bit is 1.
 */
private fun initCrcTable(magic: Int) : IntArray {
    return IntArray(CRC_TABLE_SIZE) {
        updateValue(it, 8) { crc -> if (crc and 1 != 0) magic xor (crc ushr 1) else crc ushr 1 }
    }
}

private val crc16Table : IntArray by lazy { initCrcTable(CRC16_MAGIC) }
private val crc32Table : IntArray by lazy { initCrcTable(CRC32_MAGIC) }
