package sybelix.kotlin.streams

import java.io.EOFException
import java.math.BigInteger
import java.nio.charset.CharacterCodingException

interface StreamInput : BasicStream {
    /**
     * Tells whether more data can be read from the stream.
     */
    enum class FetchHint {
        Yes, No
    }

    /**
     * No at the end of a stream of known size, otherwise Yes.
     */
    val canFetchMore: FetchHint
        get() = if (isEof) FetchHint.No else FetchHint.Yes

    /**
     * Skip [bytes] bytes and return the count really skipped.
     */
    fun skip(bytes: Long): Long

    /**
     * Return true, if [bytes] can be read from stream. A stream of unknown size always gives true.
     */
    fun canRead(bytes: Int) = bytesAvailable < 0 || bytesAvailable >= bytes

    /**
     * Read bytes from the stream and return their count.
     */
    fun readBytes(buffer: ByteArray, size: Int = buffer.size, offset: Int = 0): Int

    /**
     * Read single byte from the stream.
     */
    fun readByte(): Byte

    /**
     * Read single byte from the stream as a value in 0..255.
     */
    fun readByteUnsigned(): Int = readByte().toInt() and 0xFF

    /**
     * Read signed or unsigned integer value with specified size from the stream.
     */
    fun readInt(bytes: Int, signed: Boolean = true, byteOrder: ByteOrder = defaultByteOrder): Long {
        require(bytes in (1..8))
        return readFully(bytes).toInteger(bytes, signed, byteOrder)
    }

    /**
     * Read big integer value with specified size from the stream.
     */
    fun readLong(bytes: Int, signed: Boolean = true, byteOrder: ByteOrder = defaultByteOrder): BigInteger =
            readFully(bytes).toBigInteger(bytes, signed, byteOrder)

    /**
     * Read signed short integer number from the stream.
     */
    fun readShort(byteOrder: ByteOrder = defaultByteOrder): Short =
            readInt(2, true, byteOrder).toShort()

    /**
     * Read unsigned short integer number from the stream.
     */
    fun readUShort(byteOrder: ByteOrder = defaultByteOrder): UShort =
            readInt(2, false, byteOrder).toUShort()

    /**
     * Read signed integer number from the stream.
     */
    fun readInt(byteOrder: ByteOrder = defaultByteOrder): Int =
            readInt(4, true, byteOrder).toInt()

    /**
     * Read unsigned integer number from the stream.
     */
    fun readUInt(byteOrder: ByteOrder = defaultByteOrder): UInt =
            readInt(4, false, byteOrder).toUInt()

    /**
     * Read signed long integer number from the stream.
     */
    fun readLong(byteOrder: ByteOrder = defaultByteOrder): Long =
            readInt(8, true, byteOrder)

    /**
     * Read unsigned long integer number from the stream.
     */
    @OptIn(ExperimentalUnsignedTypes::class)
    fun readULong(byteOrder: ByteOrder = defaultByteOrder): ULong =
            readFully(8).toUnsigned(byteOrder = byteOrder)

    /**
     * Read single-precision floating-point number from the stream.
     */
    fun readFloat(byteOrder: ByteOrder = defaultByteOrder): Float =
            Float.fromBits(readInt(byteOrder))

    /**
     * Read double-precision floating-point number from the stream.
     */
    fun readDouble(byteOrder: ByteOrder = defaultByteOrder): Double =
            Double.fromBits(readLong(byteOrder))

    /**
     * Read single character (code point) from the stream.
     */
    fun readChar(encoding: StringEncoding = defaultStringEncoding, byteOrder: ByteOrder = defaultByteOrder): Int =
            when (encoding) {
                StringEncoding.UTF8 -> readCharUtf8()
                StringEncoding.ASCII -> readCharAscii()
                StringEncoding.UTF16 -> readCharUtf16(byteOrder)
                StringEncoding.UTF32 -> readInt(4, true, byteOrder).toInt()
            }

    /**
     * Read plain string from the stream: code points up to a NUL, which is read but not returned,
     * up to [length] code points when it is above 0, or up to the end of the stream.
     */
    fun readString(encoding: StringEncoding = defaultStringEncoding, length: Int = -1,
                   byteOrder: ByteOrder = defaultByteOrder): String {
        val builder = StringBuilder()
        var chars = 0
        while ((length <= 0 || chars < length) && canRead(1)) {
            val ch = readChar(encoding, byteOrder)
            if (ch == 0)
                break
            builder.appendCodePoint(ch)
            ++chars
        }
        return builder.toString()
    }

    /**
     * Read line from the stream: code points up to EOL, which is read but not returned, or up to the
     * end of the stream. Code points in eolSkipChars are dropped.
     */
    fun readLine(encoding: StringEncoding = defaultStringEncoding, byteOrder: ByteOrder = defaultByteOrder): String {
        val builder = StringBuilder()
        while (canRead(1)) {
            val ch = readChar(encoding, byteOrder)
            if (ch == EOL)
                break
            if (ch !in eolSkipChars)
                builder.appendCodePoint(ch)
        }
        return builder.toString()
    }

    /**
     * Hand [block] a lazy sequence of the lines up to the end of the stream.
     */
    fun forLines(encoding: StringEncoding = defaultStringEncoding, byteOrder: ByteOrder = defaultByteOrder,
                 block: (Sequence<String>) -> Unit) =
            block(generateSequence { if (canRead(1)) readLine(encoding, byteOrder) else null })

    /**
     * Same as [forLines], then close the stream, also when [block] throws.
     */
    fun useLines(encoding: StringEncoding = defaultStringEncoding, byteOrder: ByteOrder = defaultByteOrder,
                 block: (Sequence<String>) -> Unit) =
            use { forLines(encoding, byteOrder, block) }

    /**
     * Read exactly [bytes] bytes, over as many reads as the stream needs, or throw EOFException.
     */
    private fun readFully(bytes: Int): ByteArray {
        val buffer = ByteArray(bytes)
        var totalRead = 0
        while (totalRead < bytes) {
            val count = readBytes(buffer, bytes - totalRead, totalRead)
            if (count <= 0)
                throw EOFException()
            totalRead += count
        }
        return buffer
    }

    /**
     * Read single character from the stream with UTF-8 encoding.
     */
    private fun readCharUtf8(): Int {
        val buffer = ByteArray(MaxUtf8CodePointSize)
        buffer[0] = readByte()
        val size = validateUtf8Size(buffer.hasUtf8At(0))
        if (size > 1)
            readFully(size - 1).copyInto(buffer, 1)
        return buffer.decodeUtf8(0)
    }

    /**
     * Read single character from the stream with ASCII encoding.
     */
    private fun readCharAscii(): Int {
        val value = readByteUnsigned()
        if (value !in 0..0x7F)
            throw CharacterCodingException()
        return value
    }

    /**
     * Read single character from the stream with UTF-16 encoding, joining a surrogate pair.
     */
    private fun readCharUtf16(byteOrder: ByteOrder): Int {
        val ch1 = readInt(2, false, byteOrder).toInt().toChar()
        if (Character.isLowSurrogate(ch1))
            throw CharacterCodingException()
        if (!Character.isHighSurrogate(ch1))
            return ch1.code
        val ch2 = readInt(2, false, byteOrder).toInt().toChar()
        if (!Character.isLowSurrogate(ch2))
            throw CharacterCodingException()
        return Character.toCodePoint(ch1, ch2)
    }
}
