/*
 * Checks that numbers wider or narrower than the usual sizes keep their byte order and sign
 * through every stream kind. Each value is written through the java.io adapter and a file, and
 * read through a byte area, a file, the adapter and a buffered adapter. Ten-byte BigIntegers,
 * unsigned longs with the top bit set and sizes outside 1..8 are covered too.
 */
package sybelix.kotlin.streams

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class NumbersTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun threeByteIntsKeepOrderAndSignInEveryStream() {
        for (order in listOf(ByteOrder.LittleEndian, ByteOrder.BigEndian)) {
            // -2 in 3 bytes is FF FF FE and 0x800001 is 80 00 01; little-endian reverses each
            // group.
            val expected = if (order == ByteOrder.BigEndian) bytes(0xFF, 0xFF, 0xFE, 0x80, 0, 1) else bytes(0xFE, 0xFF, 0xFF, 1, 0, 0x80)
            val written = ByteArrayOutputStream()
            written.toBinaryStream(byteOrder = order).use {
                it.writeInt(-2L, 3)
                it.writeInt(0x800001L, 3)
            }
            assertContentEquals(expected, written.toByteArray(), "$order")

            val file = File(dir, "$order.bin")
            StreamFile(file).use {
                it.defaultByteOrder = order
                it.writeInt(-2L, 3)
                it.writeInt(0x800001L, 3)
            }
            assertContentEquals(expected, file.readBytes(), "$order")

            // Four-byte blocks make the second 3-byte value, bytes 3..5, cross a block edge in the
            // buffered input.
            val inputs = listOf(
                StreamByteArea(expected.asArea(6)),
                StreamFile(file),
                StreamAdapter(ByteArrayInputStream(expected)),
                BufferedStreamInput(StreamAdapter(ByteArrayInputStream(expected)), 4))
            for (input in inputs) input.use {
                assertEquals(-2L, it.readInt(3, true, order), "$input $order")
                // The top bit of 0x800001 is set, so only an unsigned read returns it as positive.
                assertEquals(0x800001L, it.readInt(3, false, order), "$input $order")
            }
        }
    }

    @Test
    fun bigIntegersBeyondEightBytesCarryTheSign() {
        val file = File(dir, "big.bin")
        StreamFile(file).use {
            // -3 little-endian gives FD then nine FF. 2^79 big-endian gives 80 then nine zero
            // bytes.
            it.writeLong(BigInteger("-3"), 10, ByteOrder.LittleEndian)
            it.writeLong(BigInteger.ONE.shiftLeft(79), 10, ByteOrder.BigEndian)
        }
        val data = file.readBytes()
        assertContentEquals(bytes(0xFD, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0), data)
        val buffer = ByteArray(10)
        BigInteger("-3").toBytes(buffer, 10, ByteOrder.LittleEndian)
        assertContentEquals(data.copyOf(10), buffer)
        StreamByteArea(data.asArea(20)).use {
            assertEquals(BigInteger("-3"), it.readLong(10, true, ByteOrder.LittleEndian))
            assertEquals(BigInteger.ONE.shiftLeft(79), it.readLong(10, false, ByteOrder.BigEndian))
        }
        // Read signed, the second group has its top bit set and gives -2^79.
        assertEquals(BigInteger.ONE.shiftLeft(79).negate(), data.toBigInteger(10, true, ByteOrder.BigEndian, 10))
    }

    @Test
    fun unsignedLongsUseTheTopBit() {
        val value = 0x8000_0000_0000_0001uL
        val file = File(dir, "ulong.bin")
        StreamFile(file).use { it.writeULong(value, ByteOrder.BigEndian) }
        assertContentEquals(bytes(0x80, 0, 0, 0, 0, 0, 0, 1), file.readBytes())
        StreamFile(file).use { assertEquals(value, it.readULong(ByteOrder.BigEndian)) }
        val written = ByteArrayOutputStream()
        // A 3-byte block splits the 8 bytes into hand-offs of 3, 3 and 2; the last 2 go out when
        // use closes the stream.
        BufferedStreamOutput(StreamAdapter(written), 3).use { it.writeULong(value, ByteOrder.LittleEndian) }
        assertEquals(value, StreamAdapter(ByteArrayInputStream(written.toByteArray())).readULong(ByteOrder.LittleEndian))
        val received = ByteArray(8)
        value.toBytes(8, ByteOrder.BigEndian) { i, b -> received[i] = b }
        assertContentEquals(file.readBytes(), received)
    }

    @Test
    fun sizesOutsideTheirRange() {
        // Sizes above 8 do not fit a Long and are rejected with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { 1L.toBytes(ByteArray(9), 9) }
        assertFailsWith<IllegalArgumentException> { StreamByteArea(ByteArray(9).asArea(9)).readInt(9) }
        // A width equal to the type's bit count sets every bit, which is -1 as a signed value; the
        // test also expects -1L for a width of -1.
        assertEquals(-1, byteBitmask(8))
        assertEquals(-1, intBitmask(32))
        assertEquals(-1L, longBitmask(-1))
    }
}
