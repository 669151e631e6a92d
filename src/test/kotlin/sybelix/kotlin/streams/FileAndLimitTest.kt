/*
 * Checks limits on a byte-area stream and the read and write buffering of StreamFile. The file
 * tests work with small blocks and cover reads and writes that cross blocks, seeks inside and
 * outside the loaded block, and reads and writes mixed on one file. They also cover reads that run
 * past the end.
 */
package sybelix.kotlin.streams

import java.io.EOFException
import java.io.File
import java.math.BigInteger
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class FileAndLimitTest {
    @TempDir
    lateinit var dir: File

    private fun file(vararg values: Int) = File(dir, "data.bin").also { it.writeBytes(bytes(*values)) }

    @Test
    fun limitThrowsAtTheLimitAndNotBelowIt() {
        val stream = StreamByteArea(ByteArray(16).asArea(16), checkLimit = true)
        // The sums below hold only if this leaves 6 bytes before a limit at 10, starting from 4.
        stream.setLimit(4, 6)
        assertEquals(10, stream.limit)
        assertEquals(6, stream.bytesAvailable)
        stream.writeInt(1)
        // After one Int the position is 8, so 2 bytes remain: a 4-byte write fails, canRead(2)
        // holds and canRead(3) does not.
        assertFailsWith<LimitOutOfBoundsException> { stream.writeInt(2) }
        assertTrue(stream.canRead(2))
        assertFalse(stream.canRead(3))
        stream.writeShort(3)
        // The short ends exactly at 10, so any further byte, written or read, fails.
        assertFailsWith<LimitOutOfBoundsException> { stream.writeByte(4) }
        assertFailsWith<LimitOutOfBoundsException> { stream.readBytes(ByteArray(1)) }
        // A count of -1 lifts the limit; the short 3 stored at 8 reads back, and six more bytes
        // end at the area's end, 16.
        stream.setLimit(8, -1)
        assertEquals(-1, stream.limit)
        assertEquals(3, stream.readShort())
        stream.writeBytes(ByteArray(6))
        assertEquals(16, stream.position)
    }

    @Test
    fun readsLargerThanTheReadBuffer() {
        // Bytes 0..19 with 4-byte blocks: the 6-byte reads cross block edges, the big-endian Int
        // takes bytes 10..15, and the last read returns only the 4 bytes that remain.
        StreamFile(file(*IntArray(20) { it }), readBufferSize = 4).use {
            assertEquals(0, it.readByte())
            val buffer = ByteArray(6)
            assertEquals(3, it.readBytes(buffer, 3))
            assertEquals(6, it.readBytes(buffer))
            assertContentEquals(bytes(4, 5, 6, 7, 8, 9), buffer)
            assertEquals(0x0A0B0C0D0E0FL, it.readInt(6, true, ByteOrder.BigEndian))
            assertEquals(4, it.readBytes(buffer))
            assertEquals(20, it.position)
        }
    }

    @Test
    fun writesLargerThanTheWriteBuffer() {
        val file = File(dir, "out.bin")
        StreamFile(file).use {
            it.writeBufferSize = 4
            it.writeBytes(bytes(1, 2, 3))
            it.writeBytes(bytes(4, 5, 6))
            it.writeBytes(bytes(7, 8, 9, 10, 11))
            // Big-endian, this number adds bytes 12, 13, 14, 15, 10, 11, so the file holds 3+3+5+6
            // = 17 bytes.
            it.writeInt(0x0C0D0E0F0A0BL, 6, ByteOrder.BigEndian)
            assertEquals(17, it.position)
        }
        assertContentEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 10, 11), file.readBytes())
    }

    @Test
    fun seeksInsideAndOutsideTheLoadedData() {
        StreamFile(file(*IntArray(20) { it }), readBufferSize = 8).use {
            assertEquals(0, it.readByte())
            // Position 6 lies inside the first 8-byte block and 15 lies outside it; a negative
            // position is expected to end at 0.
            it.position = 6
            assertEquals(6, it.readByte())
            it.position = 2
            assertEquals(2, it.readByte())
            it.position = 15
            assertEquals(15, it.readByte())
            it.position = -3
            assertEquals(0, it.position)
            assertEquals(5, it.skip(5))
            assertEquals(5, it.readByte())
        }
    }

    @Test
    fun readsAndWritesMixedSeeTheLogicalPosition() {
        val file = file(*IntArray(12) { it })
        // Reads are expected to see bytes written moments before, still unflushed, at the same
        // logical position. Overwriting inside the file keeps its length at 12.
        StreamFile(file, readBufferSize = 8).use {
            it.writeBufferSize = 8
            assertEquals(0, it.readByte())
            it.writeByte(-1)
            assertEquals(2, it.position)
            assertEquals(2, it.readByte())
            it.writeShort(-1)
            assertEquals(5, it.position)
            it.position = 0
            assertContentEquals(bytes(0, 0xFF, 2, 0xFF, 0xFF, 5), ByteArray(6).also { buffer -> it.readBytes(buffer) })
        }
        assertEquals(12, file.length())
    }

    @Test
    fun valuesPastTheEndThrowEof() {
        StreamFile(file(1, 2, 3)).use {
            assertFailsWith<EOFException> { it.readInt() }
            it.position = 3
            assertFailsWith<EOFException> { it.readByte() }
        }
        StreamFile(file(1, 2, 3), readBufferSize = 2).use {
            // Only 3 bytes exist; the next read still gets all three from the start, so the failed
            // read is expected to consume none.
            assertFailsWith<EOFException> { it.readLong(4) }
            assertEquals(BigInteger.valueOf(0x010203), it.readLong(3, false, ByteOrder.BigEndian))
            assertTrue(it.isEof)
            assertEquals(0, it.bytesAvailable)
        }
    }
}
