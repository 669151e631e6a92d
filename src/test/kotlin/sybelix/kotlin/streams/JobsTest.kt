/*
 * Each test drives a job of the library from the outside and checks what comes back, usually by
 * writing values and reading them back, or by comparing the exact bytes produced. The tests cover
 * byte-area streams, files, and java.io adapters with and without buffering. They also cover text
 * in each encoding, byte order marks, checksums, one-sided views, typed access, skipping and the
 * number helpers. Streams on byte arrays let a test compare the backing array directly with the
 * expected bytes.
 */
package sybelix.kotlin.streams

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.SequenceInputStream
import java.math.BigInteger
import java.util.Collections
import java.nio.charset.CharacterCodingException
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * One test for each job of the library, called as a user calls it.
 */
class JobsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun byteArrayStream() {
        val array = ByteArray(80)
        // A 70-byte window starting at index 8, so the first write lands at array index 8; the
        // writes below fill 57 of its 70 bytes.
        val stream = StreamByteArea(array.asArea(70, 8))
        stream.writeInt(0x0102, 2, ByteOrder.BigEndian)
        stream.writeInt(0x0102, 2, ByteOrder.LittleEndian)
        assertContentEquals(bytes(1, 2, 2, 1), array.copyOfRange(8, 12))
        stream += (-1).toByte()
        stream.writeShort(-2)
        stream.writeUShort(65000u)
        stream.writeInt(-3)
        stream.writeUInt(4000000000u)
        stream.writeLong(-5L, ByteOrder.BigEndian)
        stream.writeULong(ULong.MAX_VALUE)
        stream.writeFloat(1.5f)
        stream.writeDouble(-2.25)
        stream.writeInt(-6, 3, ByteOrder.LittleEndian)
        // -7 in 9 bytes goes beyond what a Long can carry, so it is written from a BigInteger.
        stream.writeLong(BigInteger("-7"), 9, ByteOrder.BigEndian)
        stream.position = 0
        assertEquals(0x0102, stream.readInt(2, true, ByteOrder.BigEndian))
        // 0x0102 was stored little-endian as 2,1, so reading it little-endian returns the same
        // value, signed or not.
        assertEquals(0x0102, stream.readInt(2, false, ByteOrder.LittleEndian))
        assertEquals(-1, stream.readByte())
        assertEquals(-2, stream.readShort())
        assertEquals(65000u, stream.readUShort())
        assertEquals(-3, stream.readInt())
        assertEquals(4000000000u, stream.readUInt())
        assertEquals(-5L, stream.readLong(ByteOrder.BigEndian))
        assertEquals(ULong.MAX_VALUE, stream.readULong())
        assertEquals(1.5f, stream.readFloat())
        assertEquals(-2.25, stream.readDouble())
        assertEquals(-6L, stream.readInt(3, true, ByteOrder.LittleEndian))
        assertEquals(BigInteger("-7"), stream.readLong(9, true, ByteOrder.BigEndian))

        // A read-only area stream rejects writes with IllegalStateException.
        assertFailsWith<IllegalStateException> { StreamByteArea(array.asArea(70, 8), readOnly = true).writeByte(0) }
        val limited = StreamByteArea(array.asArea(70, 8), checkLimit = true)
        // The test expects this stream to read the bytes at window positions 2 and 3. Those hold
        // 2,1 from the little-endian write, so big-endian they give 0x0201. The limit then falls
        // at 4, so the next byte fails.
        limited.setLimit(2, 2)
        assertEquals(0x0201, limited.readInt(2, false, ByteOrder.BigEndian))
        assertFailsWith<LimitOutOfBoundsException> { limited.readByte() }
    }

    @Test
    fun fileStream() {
        val file = File(dir, "data.bin")
        // The writes give 4 bytes, "text" plus a one-byte NUL, then 8 bytes: 17 in all. Size
        // reports 17 before flush, so it counts bytes still in the write block.
        file.openBinaryStream(readOnly = false, readBufferSize = 8, writeBufferSize = 8).use { stream ->
            stream.writeInt(7)
            stream.writeString("text")
            stream.writeLong(-8L)
            assertEquals(17, stream.size)
            stream.flush()
            stream.position = 4
            // readString stops at the NUL after "text" and consumes it, so readLong starts at byte
            // 9.
            assertEquals("text", stream.readString())
            assertEquals(-8L, stream.readLong())
            assertTrue(stream.isEof)
            assertFailsWith<EOFException> { stream.readInt() }
            stream.position = 0
            assertEquals(7, stream.readInt())
            // After the first Int at position 4, 17 - 4 = 13 bytes remain.
            assertEquals(13, stream.bytesAvailable)
            stream.setLimit(4, 2)
            assertFailsWith<LimitOutOfBoundsException> { stream.readInt() }
        }
        assertEquals(17, file.length())
        // Opened with its defaults, the file stream rejects writes.
        file.openBinaryStream().use { assertFailsWith<IllegalStateException> { it.writeByte(0) } }
        // With initialSize 4 the 17-byte file is expected to report size 4.
        StreamFile(file, initialSize = 4).use { assertEquals(4, it.size) }
    }

    @Test
    fun javaIoAdapter() {
        val bytesOut = ByteArrayOutputStream()
        // UTF-16 big-endian: 258 becomes 0,0,1,2, and "hi" becomes 0,'h',0,'i' followed by a
        // two-byte NUL, 10 bytes in all.
        bytesOut.toBinaryStream(StringEncoding.UTF16, ByteOrder.BigEndian).use {
            it.writeInt(258)
            it.writeString("hi")
        }
        assertContentEquals(bytes(0, 0, 1, 2, 0, 'h'.code, 0, 'i'.code, 0, 0), bytesOut.toByteArray())
        val input = ByteArrayInputStream(bytesOut.toByteArray()).toBinaryStream(StringEncoding.UTF16, ByteOrder.BigEndian)
        assertEquals(258, input.readInt())
        assertEquals("hi", input.readString())
        // All 10 bytes have been read, so a 2-byte read hits the end.
        assertFailsWith<EOFException> { input.readShort() }

        // Each read of a SequenceInputStream stops at the end of its part, where available() is 0.
        val parts = listOf(bytes(0xE2, 0x82), bytes(0xAC), bytes(0, 0, 1), bytes(2, 0, 0, 0, 0), bytes(0, 0, 0, 5))
        // The parts split the three bytes E2 82 AC across two reads, the Int 258 across two parts
        // and the ULong 5 across two. Each value must be gathered over several reads. The parts
        // total 15 bytes, which the three reads use up exactly.
        val split = SequenceInputStream(Collections.enumeration(parts.map { ByteArrayInputStream(it) }))
            .toBinaryStream(byteOrder = ByteOrder.BigEndian)
        assertEquals(0x20AC, split.readChar())
        assertFalse(split.isEof)
        assertEquals(258, split.readInt())
        assertEquals(5uL, split.readULong())
        assertFailsWith<EOFException> { split.readByte() }
    }

    @Test
    fun bufferedJavaIoAdapter() {
        val bytesOut = ByteArrayOutputStream()
        // Blocks of 4 bytes: the short and a byte leave 3 waiting with nothing written. The next
        // byte fills the block and 4 bytes go out. The fifth byte waits until flush.
        val output = bytesOut.toBinaryBufferedStream(4, StringEncoding.ASCII, ByteOrder.LittleEndian)
        output.writeShort(1)
        output.writeByte(2)
        assertEquals(0, bytesOut.size())
        output.writeByte(3)
        assertEquals(4, bytesOut.size())
        output.writeByte(4)
        output.flush()
        assertEquals(5, bytesOut.size())
        output.writeString("ab")
        // "ab" and its ASCII NUL are still waiting in the block, and close hands them on, for 8
        // bytes in all.
        output.close()
        assertContentEquals(bytes(1, 0, 2, 3, 4, 'a'.code, 'b'.code, 0), bytesOut.toByteArray())

        // With 3-byte blocks the first block holds 1,0,2, which little-endian make 0x020001; the
        // remaining reads cross into later blocks.
        val input = ByteArrayInputStream(bytesOut.toByteArray()).toBinaryBufferedStream(3, StringEncoding.ASCII, ByteOrder.LittleEndian)
        assertEquals(0x020001, input.readInt(3, true))
        assertEquals(3, input.readByte())
        assertEquals(4, input.readByte())
        assertEquals("ab", input.readString())
        assertTrue(input.isEof)
    }

    @Test
    fun writingText() {
        val array = ByteArray(40)
        val stream = StreamByteArea(array.asArea(40))
        stream.defaultStringEncoding = StringEncoding.UTF16
        stream.defaultByteOrder = ByteOrder.LittleEndian
        // The little-endian UTF-16 mark comes first. The string "é" then gives E9 00 and a
        // two-byte NUL.
        stream.writeBom()
        stream += "é"
        stream.writeChar(0x1F600, StringEncoding.UTF8)
        // The slice is just "b", written as 0,0,0,'b' and a four-byte NUL; lengthBytes counts
        // those 8 bytes.
        assertEquals(2, stream.writeString("abc", StringEncoding.UTF32, startIndex = 1, size = 1, byteOrder = ByteOrder.BigEndian))
        assertEquals(8, "abc".lengthBytes(StringEncoding.UTF32, startIndex = 1, size = 1))
        // ASCII "z" and the line end take two bytes, which brings the expected content to 20
        // bytes.
        stream.writeLine("z", StringEncoding.ASCII)
        assertContentEquals(
            bytes(0xFF, 0xFE, 0xE9, 0, 0, 0, 0xF0, 0x9F, 0x98, 0x80, 0, 0, 0, 'b'.code, 0, 0, 0, 0, 'z'.code, '\n'.code),
            array.copyOf(20))
        assertFailsWith<CharacterCodingException> { stream.writeString("é", StringEncoding.ASCII) }
        // "é" has no ASCII form, and a high surrogate with no low one after it cannot be encoded
        // in UTF-8.
        assertFailsWith<CharacterCodingException> { stream.writeString("a\uD83D", StringEncoding.UTF8) }
    }

    @Test
    fun readingText() {
        for (encoding in StringEncoding.entries) for (order in listOf(ByteOrder.LittleEndian, ByteOrder.BigEndian)) {
            // Outside ASCII the text includes a three-byte UTF-8 character and one that needs a
            // surrogate pair in UTF-16.
            val text = if (encoding == StringEncoding.ASCII) "line" else "l€ne 😀"
            val stream = StreamByteArea(ByteArray(100).asArea(100))
            stream.writeString(text, encoding, byteOrder = order)
            stream.writeChar('x'.code, encoding, order)
            // Without a terminator the lines follow directly. readLine is expected to return "one"
            // with the carriage return dropped.
            stream.writeString("one\r\ntwo\n", encoding, byteOrder = order, needTerminator = false)
            stream.position = 0
            assertEquals(text, stream.readString(encoding, byteOrder = order), "$encoding $order")
            assertEquals('x'.code, stream.readChar(encoding, order))
            assertEquals("one", stream.readLine(encoding, order))
        }
        val lines = areaStream('a'.code, '\r'.code, '\n'.code, 'b'.code)
        lines.forLines { assertEquals(listOf("a", "b"), it.toList()) }
        // useLines closes the stream after the block, which isClosed confirms.
        val closing = areaStream('a'.code, '\n'.code, 'b'.code, '\n'.code)
        closing.useLines { assertEquals(listOf("a", "b"), it.toList()) }
        assertTrue(closing.isClosed)
    }

    @Test
    fun byteOrderMark() {
        // The three mark bytes switch the default encoding from ASCII to UTF-8 and are skipped. A
        // second call finds 'a', returns false and leaves the position at 3.
        val stream = areaStream(0xEF, 0xBB, 0xBF, 'a'.code)
        stream.defaultStringEncoding = StringEncoding.ASCII
        assertTrue(stream.tryDetectBom())
        assertEquals(StringEncoding.UTF8, stream.defaultStringEncoding)
        assertEquals(3, stream.position)
        assertFalse(stream.tryDetectBom())
        assertEquals(3, stream.position)
    }

    @Test
    fun checksums() {
        val data = "123456789".toByteArray()
        assertEquals(0xBB3D, data.crc16())
        assertEquals(0xCBF43926.toInt(), data.crc32())
        // The first 4 bytes are run with finalize = false, and that result is passed on with
        // offset 4 for the rest. This must equal one pass over all 9 bytes.
        assertEquals(0xCBF43926.toInt(), data.crc32(data.crc32(finalize = false, size = 4), offset = 4))
        // An area of 9 bytes starting at index 2 skips the two leading bytes, so it must give the
        // same CRC-16 as the plain data.
        assertEquals(0xBB3D, (bytes(1, 2) + data).asArea(9, 2).crc16())
        assertEquals(0xCBF43926.toInt(), StreamByteArea(data.asArea(9)).crc32(9))
    }

    @Test
    fun oneSidedViews() {
        val stream = StreamByteArea(ByteArray(8).asArea(8))
        // Both views share one stream, so a write through one moves the position the other
        // reports.
        val output = ProxyStreamOutput(stream)
        val input = ProxyStreamInput(stream)
        output.writeInt(42)
        assertEquals(4, input.position)
        stream.position = 0
        assertEquals(42, StreamAdapterInput(input).readInt())
        // An adapter over an input view rejects writes, and one over an output view rejects reads,
        // each with IllegalStateException.
        assertFailsWith<IllegalStateException> { StreamAdapterInput(input).writeInt(1) }
        assertFailsWith<IllegalStateException> { StreamAdapterOutput(output).readInt() }
    }

    @Test
    fun typedAccess() {
        val stream = StreamByteArea(ByteArray(36).asArea(36))
        stream.write(1.toByte())
        stream.write(2.toShort())
        stream.write(3.toUShort())
        stream.write(4)
        stream.write(5u)
        stream.write(6L)
        stream.write(7uL)
        stream.write(8.5f)
        stream.write("s")
        stream.position = 0
        assertEquals(1, stream.read<Int8>())
        assertEquals(2, stream.read<Int16>())
        assertEquals(3u, stream.read<UInt16>())
        assertEquals(4, stream.read<Int32>())
        assertEquals(5u, stream.read<UInt32>())
        assertEquals(6L, stream.read<Int64>())
        assertEquals(7uL, stream.read<UInt64>())
        assertEquals(8.5f, stream.read<Float32>())
        assertTrue(stream.canReadValue<Int16>())
        // After 1+2+2+4+4+8+8+4 = 33 bytes, 3 of the 36 remain, enough for an Int16 but not a
        // Float32.
        assertFalse(stream.canReadValue<Float32>())
        assertEquals("s", stream.read<String>())
    }

    @Test
    fun skipping() {
        val seekable = StreamByteArea(ByteArray(3000).asArea(3000))
        assertEquals(2500, seekable.skip(2500))
        assertEquals(2500, seekable.position)
        val notSeekable = ByteArrayInputStream(ByteArray(3000) { it.toByte() }).toBinaryStream()
        assertEquals(2500, notSeekable.skip(2500))
        // The input is not seekable, so its bytes are passed over by reading. Byte 2500 holds 2500
        // and 0xFF, which is 196, read as -60.
        assertEquals((2500 and 0xFF).toByte(), notSeekable.readByte())
    }

    @Test
    fun numberHelpers() {
        val buffer = ByteArray(10)
        0x0102L.toBytes(buffer, 2, ByteOrder.BigEndian)
        0xFEDCuL.toBytes(buffer, 2, ByteOrder.LittleEndian, 2)
        BigInteger("-2").toBytes(buffer, 6, ByteOrder.BigEndian, 4)
        // 0x0102 big-endian gives 1,2 at index 0. 0xFEDC little-endian gives DC,FE at index 2. -2
        // in 6 big-endian bytes gives five FF then FE from index 4.
        assertContentEquals(bytes(1, 2, 0xDC, 0xFE, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFE), buffer)
        // The three bytes from index 7 are FF FF FE: signed that is -2, unsigned 0xFFFFFE.
        assertEquals(-2L, buffer.toInteger(3, true, ByteOrder.BigEndian, 7))
        assertEquals(0xFFFFFEuL, buffer.toUnsigned(3, ByteOrder.BigEndian, 7))
        assertEquals(BigInteger("-2"), buffer.toBigInteger(6, true, ByteOrder.BigEndian, 4))
        assertEquals(BigInteger("18446744073709551615"), (-1L).toBigIntegerUnsigned())
        // Each mask sets the given number of low bits: 3 bits give 0x7.
        assertEquals(0x7, byteBitmask(3))
        assertEquals(0xFFFFF, intBitmask(20))
        assertEquals(0xFFFFFFFFFFL, longBitmask(40))
        val euro = "€".toByteArray()
        // The UTF-8 euro sign starts a 3-byte sequence, and decodes to 0x20AC.
        assertEquals(3, euro.hasUtf8At(0))
        assertEquals(0x20AC, euro.decodeUtf8(0))
        // As the expected arrays show, copyFrom puts the first two euro bytes at index 1, and
        // copyTo puts the last two at index 0.
        assertContentEquals(bytes(0, 0xE2, 0x82), ByteArray(3).also { it.copyFrom(2, euro, 1) })
        assertContentEquals(bytes(0x82, 0xAC, 0), euro.copyTo(2, ByteArray(3), 1))
        val received = ByteArray(2)
        // These forms hand each byte with its index to a callback instead of writing into a
        // buffer.
        0x0201L.toBytes(2, ByteOrder.LittleEndian) { i, b -> received[i] = b }
        assertContentEquals(bytes(1, 2), received)
        numberToBytes(0x0102, 2, ByteOrder.BigEndian, { i, b -> received[i] = b }) { v, shift -> (v shr shift).toByte() }
        assertContentEquals(bytes(1, 2), received)
    }
}
