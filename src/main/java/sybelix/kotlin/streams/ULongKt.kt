/*
 * Splits an unsigned 64-bit value into its lowest bytes, written either into a buffer at an offset
 * or through a callback.
 */
package sybelix.kotlin.streams

fun ULong.toBytes(buffer: ByteArray, bytes: Int = Long.SIZE_BYTES, byteOrder: ByteOrder = nativeByteOrder, offset: Int = 0) {

    require(bytes in 1..Long.SIZE_BYTES)

    check(nativeByteOrder != ByteOrder.Unknown)

    val direct = byteOrder == nativeByteOrder
    val v = this.toLong()

    // When byteOrder equals nativeByteOrder, the least significant byte goes first; otherwise the
    // order is reversed, so 0x1234 with bytes 2 gives 0x12, 0x34.
    for (i in 0..<bytes) buffer[offset + i] = (v ushr ((if (direct) i else bytes - i - 1) * 8)).toByte()

}

fun ULong.toBytes(bytes: Int = Long.SIZE_BYTES, byteOrder: ByteOrder = nativeByteOrder, receiver: (index: Int, byte: Byte) -> Unit) {

    require(bytes in 1..Long.SIZE_BYTES)

    check(nativeByteOrder != ByteOrder.Unknown)

    val direct = byteOrder == nativeByteOrder
    val v = this.toLong()

    for (i in 0..<bytes) receiver(i, (v ushr ((if (direct) i else bytes - i - 1) * 8)).toByte())
}
