/*
 * Exposes a ByteArea's backing array as a fixed-size, seekable stream that reads and writes that
 * array in place. Each read or write turns the current position into an array index by adding the
 * area's offset, copies or encodes bytes at that index, then advances the position by the byte
 * count. Writes are refused when the stream was built with readOnly.
 */
package sybelix.kotlin.streams

import java.math.BigInteger

class StreamByteArea(data: ByteAreaBased, readOnly: Boolean = false, checkLimit: Boolean = false) : AbstractStream(), ByteAreaBased {
    override val isReadable: Boolean = true
    override val isWritable: Boolean = !readOnly
    override val isSeekable: Boolean = true
    override val isFixedSize: Boolean = true
    override val isSupportLimit: Boolean = checkLimit
    override val byteArea: ByteArea = data.byteArea
    /**
     * Size is fixed when the stream is built, from the area's length.
     */
    override val size: Long = byteArea.size.toLong()


    private val buffer = byteArea.buffer
    /**
     * Positions are relative to this start index, so with offset 4 and position 3 the byte touched
     * is buffer[7].
     */
    private val offset = byteArea.offset




    override fun readBytes(buffer: ByteArray, size: Int, offset: Int): Int {
        if (size > 0) validateLimit(size)
        // A short read returns fewer bytes instead of copying past the area, so asking for 10 with
        // 6 available copies and returns 6.
        val readSize = size.coerceAtMost(bytesAvailable.toInt())
        System.arraycopy(this.buffer, this.offset + position.toInt(), buffer, offset, readSize)
        position += readSize
        return readSize
    }

    override fun writeBytes(buffer: ByteArray, size: Int, offset: Int) {
        check(isWritable)
        if (size > 0) validateLimit(size)
        System.arraycopy(buffer, offset, this.buffer, this.offset + position.toInt(), size)
        position += size
    }

    override fun readByte(): Byte {
        validateLimit(1)
        // Post-increment reads at the old position and then advances by one.
        return buffer[offset + position++.toInt()]
    }

    override fun writeByte(value: Byte) {
        check(isWritable)
        validateLimit(1)
        buffer[offset + position++.toInt()] = value
    }

    override fun readInt(bytes: Int, signed: Boolean, byteOrder: ByteOrder): Long {
        if (bytes > 0) validateLimit(bytes)

        val index = offset + position.toInt()

        // The position moves only after decoding returns, so a decode that throws leaves the
        // position unchanged.
        val value = this.buffer.toInteger(bytes, signed, byteOrder, index)
        position += bytes
        return value
    }

    override fun writeInt(value: Long, bytes: Int, byteOrder: ByteOrder) {
        check(isWritable)
        if (bytes > 0) validateLimit(bytes)

        val index = offset + position.toInt()

        value.toBytes(this.buffer, bytes, byteOrder, index)
        position += bytes
    }

    override fun readLong(bytes: Int, signed:Boolean, byteOrder: ByteOrder): BigInteger {
        if (bytes > 0) validateLimit(bytes)

        val index = offset + position.toInt()

        val value = this.buffer.toBigInteger(bytes, signed, byteOrder, index)
        position += bytes
        return value
    }

    override fun readULong(byteOrder: ByteOrder): ULong {
        validateLimit(8)
        // An unsigned 64-bit value always occupies exactly 8 bytes.
        val value = buffer.toUnsigned(byteOrder = byteOrder, offset = offset + position.toInt())
        position += 8
        return value
    }

    override fun writeLong(value: BigInteger, bytes: Int, byteOrder: ByteOrder) {
        check(isWritable)
        if (bytes > 0) validateLimit(bytes)

        val index = offset + position.toInt()

        value.toBytes(buffer, bytes, byteOrder, index)
        position += bytes
    }

    override fun writeULong(value: ULong, byteOrder: ByteOrder) {
        check(isWritable)
        validateLimit(8)
        value.toBytes(buffer, byteOrder = byteOrder, offset = offset + position.toInt())
        position += 8
    }

    override fun flush() {
    }

    override fun close() {
        // Closing only sets the flag and leaves the backing array untouched.
        isClosed = true
    }
}
