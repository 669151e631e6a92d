package sybelix.kotlin.streams

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class StreamsTest {
    /**
     * A stream that reads forward only, so Stream.skip has to read and discard.
     */
    private class ForwardOnly(private val data: ByteArray) : AbstractStream() {
        val reads = mutableListOf<Int>()
        override val isReadable = true
        override val isWritable = false
        override val isSeekable = false
        override val isFixedSize = true
        override val isSupportLimit = false
        override val size = data.size.toLong()
        override fun readBytes(buffer: ByteArray, size: Int, offset: Int): Int {
            reads += size
            val count = minOf(size, bytesAvailable.toInt())
            data.copyInto(buffer, offset, position.toInt(), position.toInt() + count)
            position += count
            return count
        }
        override fun readByte() = data[position++.toInt()]
        override fun writeByte(value: Byte) = throw IllegalStateException()
        override fun flush() {}
        override fun close() {}
    }

    @Test
    fun skipWithoutSeekReadsInBlocks() {
        val stream = ForwardOnly(ByteArray(3000) { it.toByte() })
        assertEquals(2500, stream.skip(2500))
        assertEquals(listOf(1024, 1024, 452), stream.reads)
        assertEquals((2500 and 0xFF).toByte(), stream.readByte())
        assertEquals(499, stream.skip(1024))
        assertEquals(0, stream.skip(-1))
        assertEquals(0, StreamAdapterOutput(ProxyStreamOutput(stream)).skip(10))
    }

    @Test
    fun checksumsChainAndCoverWhatIsRead() {
        val data = "123456789".toByteArray()
        assertEquals(0xBB3D, data.crc16(data.crc16(size = 4), offset = 4))
        val framed = bytes(7, 7) + data + bytes(7)
        assertEquals(0xCBF43926.toInt(), framed.asArea(11, 1).crc32(offset = 1, size = 9))
        val stream = StreamByteArea(data.asArea(9))
        assertEquals(0xBB3D, stream.crc16(20))
        assertEquals(9, stream.position)
    }

    @Test
    fun viewsThrowOnTheirOtherSide() {
        val stream = StreamByteArea(ByteArray(8).asArea(8))
        val input = StreamAdapterInput(ProxyStreamInput(stream))
        assertFalse(input.isSeekable)
        input.position = 5
        assertEquals(0, stream.position)
        assertFailsWith<IllegalStateException> { input.writeString("a") }
        assertFailsWith<IllegalStateException> { input.writeBom() }
        val output = StreamAdapterOutput(ProxyStreamOutput(stream))
        output.writeString("ab")
        assertEquals(3, stream.position)
        assertFalse(output.canRead(1))
        assertFailsWith<IllegalStateException> { output.readString() }
        assertFailsWith<IllegalStateException> { output.forLines { } }
        assertFailsWith<IllegalStateException> { StreamAdapter(ByteArrayOutputStream()).readByte() }
        assertFailsWith<IllegalStateException> { StreamAdapter(ByteArrayInputStream(ByteArray(1))).writeByte(1) }
        input.close()
        assertTrue(stream.isClosed)
    }

    @Test
    fun bufferedStreamsWorkInBlocks() {
        val bytesOut = ByteArrayOutputStream()
        val output = BufferedStreamOutput(StreamAdapter(bytesOut), 4)
        output.writeBytes(ByteArray(10) { it.toByte() })
        assertEquals(8, bytesOut.size())
        output.close()
        assertContentEquals(ByteArray(10) { it.toByte() }, bytesOut.toByteArray())

        val input = BufferedStreamInput(StreamAdapter(ByteArrayInputStream(bytesOut.toByteArray())), 4)
        assertEquals(0, input.readByte())
        assertEquals(9, input.bytesAvailable)
        assertEquals(5, input.skip(5))
        assertTrue(input.canRead(4))
        assertFalse(input.canRead(5))
        val buffer = ByteArray(6)
        assertEquals(4, input.readBytes(buffer, 6))
        assertContentEquals(bytes(6, 7, 8, 9, 0, 0), buffer)
        assertTrue(input.isEof)
    }

    @Test
    fun typedAccessRefusesOtherTypes() {
        val stream = StreamByteArea(ByteArray(4).asArea(4))
        stream.write(bytes(1, 2))
        assertEquals(2, stream.position)
        assertFailsWith<IllegalArgumentException> { stream.write('c') }
        assertFailsWith<IllegalArgumentException> { stream.read<Char>() }
        assertFailsWith<IllegalArgumentException> { stream.canReadValue<String>() }
    }
}
