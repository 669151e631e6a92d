/*
 * Provides helpers for a binary stream library: bitmask builders, a UTF-8 size check, splitting
 * numbers into bytes in a chosen order, limit setup, byte order mark detection, CRC over bytes
 * read, and factories that wrap java.io streams and files. The factories set defaultStringEncoding
 * and defaultByteOrder on the underlying adapter or file stream, and only then wrap it in a
 * buffered stream where one is asked for.
 */
package sybelix.kotlin.streams

import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.CharacterCodingException

const val MaxUtf8CodePointSize = 4
const val EOL = '\n'.toInt()
const val BOM = 0xFEFF
val eolSkipChars: Set<Int> = hashSetOf('\r'.toInt())

/**
 * Maps the JVM's native order onto the library's ByteOrder; Unknown makes numberToBytes fail its
 * check.
 */
val nativeByteOrder = java.nio.ByteOrder.nativeOrder().let {
	when (it) {
		java.nio.ByteOrder.LITTLE_ENDIAN -> ByteOrder.LittleEndian
		java.nio.ByteOrder.BIG_ENDIAN -> ByteOrder.BigEndian
		else -> ByteOrder.Unknown
	}
}

/**
 * Returns a byte with the low `bits` bits set, e.g. 5 gives 0x1F; negative values or 8 and above
 * give all ones.
 */
inline fun byteBitmask(bits: Int): Byte = when (bits) {
	0 -> 0x0
	1 -> 0x1
	2 -> 0x3
	3 -> 0x7
	4 -> 0xF
	5 -> 0x1F
	6 -> 0x3F
	7 -> 0x7F
	else -> -0x1
}.toByte()

/**
 * Fills the mask in 16-bit, then 8-bit chunks at a running offset, then the sub-byte rest; e.g. 20
 * gives 0xFFFF, then 0xF shl 16, so 0xFFFFF. Inputs outside 0..31 give -1.
 */
fun intBitmask(bits: Int): Int = bits.takeIf { it >= 0 && it <= 31 }?.let {
	var count = bits
	var offset = 0
	var result = 0
	for (i in 0 until (count / 16)) {
		result = result or (0xFFFF shl offset)
		offset += 16
	}
	count %= 16
	for (i in 0 until (count / 8)) {
		result = result or (0xFF shl offset)
		offset += 8
	}
	count %= 8
	result or (byteBitmask(count).toInt() shl offset)
} ?: -0x1

/**
 * Same scheme as intBitmask with a 32-bit chunk first; e.g. 40 gives 0xFFFFFFFF, then 0xFF shl 32.
 * Inputs outside 0..63 give -1L.
 */
fun longBitmask(bits: Int): Long = bits.takeIf { it >= 0 && it <= 63 }?.let {
	var count = bits
	var offset = 0
	var result = 0L
	for (i in 0 until (count / 32)) {
		result = result or (0xFFFFFFFFL shl offset)
		offset += 32
	}
	count %= 32
	for (i in 0 until (count / 16)) {
		result = result or (0xFFFFL shl offset)
		offset += 16
	}
	count %= 16
	for (i in 0 until (count / 8)) {
		result = result or (0xFFL shl offset)
		offset += 8
	}
	count %= 8
	result or (byteBitmask(count).toLong() shl offset)
} ?: -0x1L

inline fun validateUtf8Size(size: Int): Int = when {
	size !in (1..MaxUtf8CodePointSize) -> throw CharacterCodingException()
	else -> size
}

/**
 * Hands receiver each output index with the byte doShr extracts; in native order byte i comes from
 * shift i*8, otherwise from (bytes-i-1)*8, so with 4 bytes index 0 takes shift 24.
 */
inline fun <E> numberToBytes(
	value: E, bytes: Int,
	byteOrder: ByteOrder = nativeByteOrder,
	receiver: (Int, Byte) -> Unit,
	doShr: (E, Int) -> Byte) {

	check(nativeByteOrder != ByteOrder.Unknown)
	val directOrder = byteOrder == nativeByteOrder
	(0 until bytes).forEach { i ->
		receiver(i, doShr(value, (if (directOrder) i else bytes - i - 1) * 8))
	}

}

/**
 * Turns a relative length into an absolute end: position 10, limit 5 gives 15; a negative input
 * gives -1.
 */
inline fun Stream.setLimit(position: Long, limit: Long) {
	this.position = position
	this.limit = if (limit >= 0L && position >= 0L) position + limit else -1L
}

// Reads a byte order mark, if any, and applies its encoding and byte order; the position is restored when none is found.
fun Stream.tryDetectBom() = if (!isSeekable || !isReadable) false
	else position.takeIf { it >= 0L }?.let { bomPosition ->
		var result = false
		// Returns false without reading when the stream can't seek or read, or its position is
		// negative.
		try {
			when (readByteUnsigned()) {
				0x00 -> when {
					readByteUnsigned() == 0x00 && readByteUnsigned() == 0xFE && readByteUnsigned() == 0xFF -> {
						defaultStringEncoding = StringEncoding.UTF32
						defaultByteOrder = ByteOrder.BigEndian
						result = true
					}
				}
				0xEF -> when {
					readByteUnsigned() == 0xBB && readByteUnsigned() == 0xBF -> {
						defaultStringEncoding = StringEncoding.UTF8
						result = true
					}
				}
				0xFF -> when {
					readByteUnsigned() == 0xFE -> when {
						// FF FE opens both UTF-32LE and UTF-16LE marks, so two more zero bytes are
						// needed to pick UTF-32.
						canRead(2) && readByteUnsigned() == 0x00 && readByteUnsigned() == 0x00 -> {
							defaultStringEncoding = StringEncoding.UTF32
							defaultByteOrder = ByteOrder.LittleEndian
							result = true
						}
						else -> {
							// Rewinds past only FF FE, since the failed UTF-32 test may have
							// consumed bytes of content.
							position = bomPosition + 2
							defaultStringEncoding = StringEncoding.UTF16
							defaultByteOrder = ByteOrder.LittleEndian
							result = true
						}
					}
				}
				0xFE -> when {
					readByteUnsigned() == 0xFF -> {
						defaultStringEncoding = StringEncoding.UTF16
						defaultByteOrder = ByteOrder.BigEndian
						result = true
					}
				}
			}
		} catch (e: EOFException) {
		} catch (e: LimitOutOfBoundsException) {
		} finally {
			// Also restores the position when EOF or a limit error is swallowed above.
			if (!result) position = bomPosition
		}
		result
	} ?: false

/**
 * The checksum covers only the count readBytes returns, which may be fewer than size.
 */
fun StreamInput.crc16(size: Int): Int {
	val buffer = ByteArray(size)
	return buffer.crc16(size = readBytes(buffer))
}

fun StreamInput.crc32(size: Int): Int {
	val buffer = ByteArray(size)
	return buffer.crc32(size = readBytes(buffer))
}

inline fun InputStream.toBinaryStream(encoding: StringEncoding = StringEncoding.UTF8, byteOrder: ByteOrder = nativeByteOrder): StreamInput = StreamAdapter(this).apply {
	defaultStringEncoding = encoding
	defaultByteOrder = byteOrder
}

/**
 * Encoding and order live on the inner adapter; BufferedStreamInput only adds the buffer.
 */
inline fun InputStream.toBinaryBufferedStream(bufferSize: Int = 4096,
	encoding: StringEncoding = StringEncoding.UTF8,
	byteOrder: ByteOrder = nativeByteOrder): StreamInput = StreamAdapter(this).apply {
	defaultStringEncoding = encoding
	defaultByteOrder = byteOrder
}.let { BufferedStreamInput(it, bufferSize) }

inline fun OutputStream.toBinaryStream(encoding: StringEncoding = StringEncoding.UTF8, byteOrder: ByteOrder = nativeByteOrder): StreamOutput = StreamAdapter(this).apply {
	defaultStringEncoding = encoding
	defaultByteOrder = byteOrder
}

inline fun OutputStream.toBinaryBufferedStream(bufferSize: Int = 4096,
	encoding: StringEncoding = StringEncoding.UTF8,
	byteOrder: ByteOrder = nativeByteOrder): StreamOutput = StreamAdapter(this).apply {
	defaultStringEncoding = encoding
	defaultByteOrder = byteOrder
}.let { BufferedStreamOutput(it, bufferSize) }

inline fun File.openBinaryStream(readOnly: Boolean = true, encoding: StringEncoding = StringEncoding.UTF8, byteOrder: ByteOrder = nativeByteOrder, readBufferSize: Int = 4096, writeBufferSize: Int = 0): AbstractStream = StreamFile(this, readOnly, -1L, readBufferSize).apply {
	defaultStringEncoding = encoding
	defaultByteOrder = byteOrder
	// A non-positive writeBufferSize leaves StreamFile's own value in place.
	if (writeBufferSize > 0) this.writeBufferSize = writeBufferSize
}
