package sybelix.kotlin.streams

import java.math.BigInteger

/**
 * Writes the low `bytes` bytes in the byte layout of Long.toBytes. Bytes above the value's own
 * length carry its sign, so -1 with 10 bytes gives ten 0xFF bytes.
 */
fun BigInteger.toBytes(buffer: ByteArray, bytes: Int, byteOrder: ByteOrder = nativeByteOrder, offset: Int = 0) =
    numberToBytes(this, bytes, byteOrder, { i, value -> buffer[offset + i] = value }) { value, shift ->
        value.shiftRight(shift).toByte()
    }
