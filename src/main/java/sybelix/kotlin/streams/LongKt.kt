/*
 * Long helpers that split a value into its low bytes in a chosen byte order, or read it as an
 * unsigned 64-bit number.
 */
package sybelix.kotlin.streams

import java.math.BigInteger

fun Long.toBytes(buffer: ByteArray, bytes: Int = 8, byteOrder: ByteOrder = nativeByteOrder, offset: Int = 0) {
    // A bytes value outside 1..8 throws IllegalArgumentException, and an Unknown native order
    // throws IllegalStateException.
    require(bytes in 1..8)
    check(nativeByteOrder != ByteOrder.Unknown)
    val direct = byteOrder == nativeByteOrder
    for (i in 0 until bytes) {
        val pos = offset + i
        // In native order, byte i takes bits from i*8, so the least significant byte comes first;
        // e.g. 0x0102 with bytes=2 gives 02 01 natively and 01 02 otherwise.
        val shift = (if (direct) i else bytes - i - 1)*8
        buffer[pos] = (this shr shift).toByte()
    }
}

fun Long.toBytes(bytes: Int = 8, byteOrder: ByteOrder = nativeByteOrder, receiver: (pos: Int, value: Byte) -> Unit) {
    require(bytes in 1..8)
    check(nativeByteOrder != ByteOrder.Unknown)
    val direct = byteOrder == nativeByteOrder
    for (i in 0 until bytes) {
        val shift = (if (direct) i else bytes - i - 1)*8
        // The receiver gets the index counted from 0, not a buffer offset.
        receiver(i, (this shr shift).toByte())
    }
}

fun Long.toBigIntegerUnsigned(): BigInteger {
    // Both halves are kept non-negative, so -1L becomes 2^64-1 rather than -1.
    val lo:BigInteger = BigInteger.valueOf(this and 0xFFFFFFFF)
    val hi:BigInteger = BigInteger.valueOf(this ushr 32)
    return lo.or(hi.shiftLeft(32))
}
