package sybelix.kotlin.streams

import java.io.Flushable
import java.math.BigInteger
import java.nio.charset.CharacterCodingException

interface StreamOutput : BasicStream, Flushable {
    /**
     * Return true, if [bytes] can write to stream.
     */
    fun canWrite(bytes: Int) = !isFixedSize || bytesAvailable >= bytes

    /**
     * Write bytes to the stream.
     */
    fun writeBytes(buffer: ByteArray, size: Int = buffer.size, offset: Int = 0) {
        for (i in 0 until size) {
            // An out-of-range offset or size throws partway through, after the earlier bytes have
            // already been written.
            writeByte(buffer[offset + i])
        }
    }

    /**
     * Write single byte to the stream.
     */
    fun writeByte(value: Byte)

    /**
     * Write signed integer value with specified size to the stream.
     */
    fun writeInt(value: Long, bytes: Int, byteOrder: ByteOrder = defaultByteOrder) {
        // A Long holds 8 bytes. Because shr takes the shift modulo 64, larger sizes would repeat
        // low bytes.
        require(bytes in (1..8))
        check(nativeByteOrder != ByteOrder.Unknown)
        val directOrder = byteOrder == nativeByteOrder
        for (i in 0 until bytes) {
            // When byteOrder equals nativeByteOrder, the least significant byte goes out first;
            // otherwise the most significant byte goes first. For 0x0102 with 2 bytes, that is 02
            // 01 or 01 02.
            val shift = if (directOrder) 8 * i else 8 * (bytes - i - 1)
            writeByte((value shr shift).toByte())
        }
    }

    /**
     * Write big integer value with specified size to the stream.
     */
    fun writeLong(value: BigInteger, bytes: Int, byteOrder: ByteOrder = defaultByteOrder) {
        check(nativeByteOrder != ByteOrder.Unknown)
        val directOrder = byteOrder == nativeByteOrder
        for (i in 0 until bytes) {
            val shift = if (directOrder) 8 * i else 8 * (bytes - i - 1)
            // There is no size check here. shiftRight keeps the sign, so bytes beyond the value's
            // length come out as 0x00 for positive values or 0xFF for negative ones. A size of 0
            // or less writes nothing.
            writeByte(value.shiftRight(shift).toByte())
        }
    }

    /**
     * Write signed short integer number to the stream.
     */
    fun writeShort(value: Short, byteOrder: ByteOrder = defaultByteOrder) =
            writeInt(value.toLong(), 2, byteOrder)

    /**
     * Write unsigned short integer number to the stream.
     */
    fun writeUShort(value: UShort, byteOrder: ByteOrder = defaultByteOrder) =
            writeInt(value.toLong() and 0xFFFF, 2, byteOrder)

    /**
     * Write signed integer number to the stream.
     */
    fun writeInt(value: Int, byteOrder: ByteOrder = defaultByteOrder) =
            writeInt(value.toLong(), 4, byteOrder)

    /**
     * Write unsigned integer number to the stream.
     */
    fun writeUInt(value: UInt, byteOrder: ByteOrder = defaultByteOrder)  =
            writeInt(value.toLong() and 0xFFFF_FFFF, 4, byteOrder)

    /**
     * Write signed long integer number to the stream.
     */
    fun writeLong(value: Long, byteOrder: ByteOrder = defaultByteOrder) =
            writeInt(value, 8, byteOrder)

    /**
     * Write unsigned long integer number to the stream.
     */
    fun writeULong(value: ULong, byteOrder: ByteOrder = defaultByteOrder) {
        val bytes = 8
        val lvalue = value.toLong()
        check(nativeByteOrder != ByteOrder.Unknown)
        val directOrder = byteOrder == nativeByteOrder
        for (i in 0 until bytes) {
            val shift = if (directOrder) 8 * i else 8 * (bytes - i - 1)
            // Only the low 8 bits of each shifted value are kept, so the unsigned bit pattern is
            // written unchanged.
            writeByte((lvalue ushr shift).toByte())
        }
    }

    /**
     * Write single-precision floating-point number to the stream.
     */
    fun writeFloat(value: Float, byteOrder: ByteOrder = defaultByteOrder) =
            writeInt(value.toBits(), byteOrder)

    /**
     * Write double-precision floating-point number to the stream.
     */
    fun writeDouble(value: Double, byteOrder: ByteOrder = defaultByteOrder) =
            writeLong(value.toBits(), byteOrder)

    /**
     * Write single character to the stream.
     */
    fun writeChar(value: Int, encoding: StringEncoding = defaultStringEncoding,
                  byteOrder: ByteOrder = defaultByteOrder) {
        // Checked before dispatch, so the UTF-16 and UTF-32 writers only receive code points up to
        // 0x10FFFF.
        if (!Character.isValidCodePoint(value)) {
            throw CharacterCodingException()
        }

        when (encoding) {
            StringEncoding.UTF8 -> writeCharUtf8(value, ByteArray(MaxUtf8CodePointSize))
            StringEncoding.ASCII -> writeCharAscii(value)
            StringEncoding.UTF16 -> writeCharUtf16(value, byteOrder)
            StringEncoding.UTF32 -> writeCharUtf32(value, byteOrder)
        }
    }

    /**
     * Write byte order mark to the stream.
     */
    fun writeBom(encoding: StringEncoding = defaultStringEncoding, byteOrder: ByteOrder = defaultByteOrder) {
        // ASCII has no byte order mark, so nothing is written for it.
        if (encoding != StringEncoding.ASCII) {
            writeChar(BOM, encoding, byteOrder)
        }
    }

    /**
     * Write plain string to stream.
     */
    fun writeString(value: String, encoding: StringEncoding = defaultStringEncoding, startIndex: Int = 0, size: Int = -1,
                    byteOrder: ByteOrder = defaultByteOrder, needTerminator: Boolean = true): Int {
        // This buffer is shared by every code point in the string. Four bytes is the longest UTF-8
        // sequence, and only the first size bytes are written each time.
        val buffer = ByteArray(MaxUtf8CodePointSize)
        val writeCodePoint: (Char, Char, Int, Boolean) -> Unit = when(encoding) {
            StringEncoding.UTF8 -> { _, _, codePoint, _ -> writeCharUtf8(codePoint, buffer) }
            StringEncoding.ASCII -> { _, _, codePoint, _ -> writeCharAscii(codePoint) }
            StringEncoding.UTF16 -> { ch1, ch2, _, isSurrogate -> writeCharUtf16(ch1, ch2, isSurrogate, byteOrder) }
            StringEncoding.UTF32 -> { _, _, codePoint, _ -> writeCharUtf32(codePoint, byteOrder) }
        }

        var chars = 0
        var index = 0
        var charsIndex = 0
        var isZero = false

        while (index < value.length) {
            val ch1 = value[index++]
            var ch2 = '\u0000'
            var codePoint = 0
            val isSurrogate: Boolean

            if (Character.isHighSurrogate(ch1)) {
                if (index < value.length) {
                    ch2 = value[index++]
                    if (!Character.isLowSurrogate(ch2)) {
                        throw CharacterCodingException()
                    }
                    codePoint = Character.toCodePoint(ch1, ch2)
                    isSurrogate = true
                } else {
                    throw CharacterCodingException()
                }
            } else {
                // The UTF-16 writer ignores ch2 unless isSurrogate is true, so it writes the
                // original char units without recombining them.
                ch2 = ch1
                codePoint = ch1.toInt()
                isSurrogate = false
            }
            // Skip code points before startIndex
            if (charsIndex++ < startIndex) {
                continue
            }
            ++chars
            writeCodePoint(ch1, ch2, codePoint, isSurrogate)
            isZero = codePoint == 0
            // Stops after size code points have been written; a size of 0 or -1 means no limit.
            // The terminator is still appended after the limit, so writeString("abc", size = 2)
            // writes 'a', 'b', NUL and returns 3.
            if ((needTerminator && isZero) || (size in 1..chars)) {
                break
            }
        }

        // This also runs when nothing was written, such as an empty string or startIndex past the
        // end, so the result is then 1. It is skipped when the last written code point was already
        // NUL, so the terminator is never written twice.
        if (needTerminator && !isZero) {
            ++chars
            writeCodePoint('\u0000', '\u0000', 0, false)
        }

        return chars
    }

    /**
     * Write line and line separator to the stream.
     */
    fun writeLine(value: String = "", encoding: StringEncoding = defaultStringEncoding,
                  byteOrder: ByteOrder = defaultByteOrder): Int =
            writeString(value, encoding, byteOrder = byteOrder, needTerminator = false) +
            writeString(System.lineSeparator(), encoding, byteOrder = byteOrder, needTerminator = false)

    /**
     * Write byte to stream.
     * Same as [writeByte].
     */
    operator fun plusAssign(value: Byte) = writeByte(value)

    /**
     * Write short to stream.
     * Same as [writeShort].
     */
    operator fun plusAssign(value: Short) = writeShort(value)

    /**
     * Write unsigned short to stream.
     * Same as [writeUShort].
     */
    operator fun plusAssign(value: UShort) = writeUShort(value)

    /**
     * Write integer to stream.
     * Same as [writeInt].
     */
    operator fun plusAssign(value: Int) = writeInt(value)

    /**
     * Write unsigned integer to stream.
     * Same as [writeUInt].
     */
    operator fun plusAssign(value: UInt) = writeUInt(value)

    /**
     * Write long to stream.
     * Same as [writeLong].
     */
    operator fun plusAssign(value: Long) = writeLong(value)

    /**
     * Write unsigned long to stream.
     * Same as [writeULong].
     */
    operator fun plusAssign(value: ULong) = writeULong(value)

    /**
     * Write float to stream.
     * Same as [writeFloat].
     */
    operator fun plusAssign(value: Float) = writeFloat(value)

    /**
     * Write double to stream.
     * Same as [writeDouble].
     */
    operator fun plusAssign(value: Double) = writeDouble(value)

    /**
     * Write string to stream.
     * Same as [writeString].
     */
    operator fun plusAssign(value: String) {
        // The block discards the count returned by writeString, because plusAssign must return
        // Unit.
        writeString(value)
    }

    /**
     * Write bytes to stream.
     * Same as [writeBytes].
     */
    operator fun plusAssign(value: ByteArray) = writeBytes(value)

    /**
     * Write single character to the stream with UTF-8 encoding.
     */
    private fun writeCharUtf8(value: Int, buffer: ByteArray) {
        val size = when (value) {
            in 0..0x7F -> 1
            in 0x80..0x7FF -> 2
            in 0x800..0xFFFF -> 3
            in 0x10000..0x10FFFF -> 4
            else -> -1
        }

        if (size !in 1..4) {
            throw CharacterCodingException()
        } else if (size == 1) {
            buffer[0] = value.toByte()
        } else {
            // Continuation bytes are filled from the end while mask gains one leading bit per
            // byte. For 0x20AC the result is E2 82 AC.
            var mask = 0x80
            var shift = 0x40
            var cp = value
            for (i in (size - 1) downTo 1) {
                buffer[i] = ((cp and 0x3F) or 0x80).toByte()
                mask = mask or shift
                shift = shift shr 1
                cp = cp shr 6
            }
            buffer[0] = (cp or mask).toByte()
        }
        writeBytes(buffer, size)
    }

    /**
     * Write single character to the stream with ASCII encoding.
     */
    private fun writeCharAscii(value: Int) {
        if (value !in 0..0x7F) {
            throw CharacterCodingException()
        } else {
            writeByte(value.toByte())
        }
    }

    /**
     * Write single character to the stream with UTF-16 encoding.
     */
    private fun writeCharUtf16(value: Int, byteOrder: ByteOrder) {
        // A code point that needs one char is written as a single 16-bit unit.
        if (Character.charCount(value) < 2) {
            writeShort(value.toShort(), byteOrder)
        } else {
            val ch1 = Character.highSurrogate(value)
            val ch2 = Character.lowSurrogate(value)
            writeShort(ch1.toShort(), byteOrder)
            writeShort(ch2.toShort(), byteOrder)
        }
    }

    /**
     * Write single character to the stream with UTF-16 encoding.
     */
    private fun writeCharUtf16(ch1: Char, ch2: Char, isSurrogate: Boolean, byteOrder: ByteOrder) {
        writeShort(ch1.toShort(), byteOrder)
        if (isSurrogate) {
            writeShort(ch2.toShort(), byteOrder)
        }
    }

    /**
     * Write single character to the stream with UTF-32 encoding.
     */
    private fun writeCharUtf32(value: Int, byteOrder: ByteOrder) = writeInt(value, byteOrder)
}
