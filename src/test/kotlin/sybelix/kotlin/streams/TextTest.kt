package sybelix.kotlin.streams

import java.io.File
import java.nio.charset.CharacterCodingException
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class TextTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun badCharactersThrow() {
        val output = StreamByteArea(ByteArray(16).asArea(16))
        assertFailsWith<CharacterCodingException> { output.writeChar(0x80, StringEncoding.ASCII) }
        assertFailsWith<CharacterCodingException> { output.writeChar(0x110000, StringEncoding.UTF32) }
        assertFailsWith<CharacterCodingException> { output.writeString("\uD800a", StringEncoding.UTF16) }
        assertFailsWith<CharacterCodingException> { "\uD800a".lengthBytes(StringEncoding.UTF16) }
        assertFailsWith<CharacterCodingException> { areaStream(0x80).readChar(StringEncoding.ASCII) }
        assertFailsWith<CharacterCodingException> { areaStream(0xE2, 0x41, 0x41).readChar(StringEncoding.UTF8) }
        assertFailsWith<CharacterCodingException> { areaStream(0x82).readChar(StringEncoding.UTF8) }
        assertFailsWith<CharacterCodingException> { areaStream(0xF8, 0x80, 0x80, 0x80).readChar(StringEncoding.UTF8) }
        assertFailsWith<CharacterCodingException> { areaStream(0, 0xDC).readChar(StringEncoding.UTF16, ByteOrder.LittleEndian) }
        assertFailsWith<CharacterCodingException> { areaStream(0xD8, 0, 0, 0x41).readChar(StringEncoding.UTF16, ByteOrder.BigEndian) }
    }

    @Test
    fun terminatorAndSizeRules() {
        val array = ByteArray(32)
        val stream = StreamByteArea(array.asArea(32))
        stream.defaultStringEncoding = StringEncoding.ASCII
        val cases = listOf(
            Triple("abc", { stream.writeString("abc", size = 2) }, { s: String -> s.lengthBytes(StringEncoding.ASCII, size = 2) }),
            Triple("a\u0000b", { stream.writeString("a\u0000b") }, { s: String -> s.lengthBytes(StringEncoding.ASCII) }),
            Triple("a\u0000b", { stream.writeString("a\u0000b", needTerminator = false) }, { s: String -> s.lengthBytes(StringEncoding.ASCII, needTerminator = false) }),
            Triple("ab", { stream.writeString("ab", startIndex = 5) }, { s: String -> s.lengthBytes(StringEncoding.ASCII, startIndex = 5) }))
        for ((text, write, length) in cases) {
            val before = stream.position
            assertEquals(length(text).toLong(), write().toLong())
            assertEquals(length(text).toLong(), stream.position - before)
        }
        assertContentEquals(bytes('a'.code, 'b'.code, 0, 'a'.code, 0, 'a'.code, 0, 'b'.code, 0), array.copyOf(9))
        stream.position = 0
        assertEquals("a", stream.readString(length = 1))
        assertEquals("b", stream.readString())
        assertEquals("a", stream.readString(length = 5))
        stream.position = 7
        assertEquals("b", stream.readString(length = 1))
        assertEquals(3, "é€".lengthBytes(StringEncoding.UTF8, startIndex = 1, needTerminator = false))
        assertEquals(6, "😀".lengthBytes(StringEncoding.UTF16))
        assertEquals("xy", areaStream('x'.code, 'y'.code).readString())
    }

    @Test
    fun everyByteOrderMark() {
        val marks = mapOf(
            bytes(0xFE, 0xFF, 0, 0x41) to Triple(StringEncoding.UTF16, ByteOrder.BigEndian, 2L),
            bytes(0xFF, 0xFE, 0x41, 0) to Triple(StringEncoding.UTF16, ByteOrder.LittleEndian, 2L),
            bytes(0xFF, 0xFE) to Triple(StringEncoding.UTF16, ByteOrder.LittleEndian, 2L),
            bytes(0xFF, 0xFE, 0, 0) to Triple(StringEncoding.UTF32, ByteOrder.LittleEndian, 4L),
            bytes(0, 0, 0xFE, 0xFF) to Triple(StringEncoding.UTF32, ByteOrder.BigEndian, 4L))
        for ((mark, expected) in marks) {
            val stream = StreamByteArea(mark.asArea(mark.size))
            assertTrue(stream.tryDetectBom())
            assertEquals(expected, Triple(stream.defaultStringEncoding, stream.defaultByteOrder, stream.position))
        }
        val file = File(dir, "bom.txt")
        StreamFile(file).use {
            it.writeBom(StringEncoding.UTF16, ByteOrder.LittleEndian)
            it.writeLine("hi", StringEncoding.UTF16, ByteOrder.LittleEndian)
        }
        file.openBinaryStream(encoding = StringEncoding.ASCII, byteOrder = ByteOrder.BigEndian).use {
            assertTrue(it.tryDetectBom())
            assertEquals("hi", it.readLine())
        }
        StreamFile(File(dir, "short.txt").also { it.writeBytes(bytes(0xEF, 0xBB)) }).use {
            assertFalse(it.tryDetectBom())
            assertEquals(0, it.position)
        }
        val limited = StreamByteArea(bytes(0, 0, 0xFE, 0xFF).asArea(4), checkLimit = true)
        limited.setLimit(0, 3)
        assertFalse(limited.tryDetectBom())
        assertEquals(0, limited.position)
        assertEquals(StringEncoding.UTF8, limited.defaultStringEncoding)
    }

    @Test
    fun linesEndAtNewLineOrTheEnd() {
        val stream = StreamByteArea(ByteArray(32).asArea(32))
        stream.writeString("a\r\n\nb\rc\n", StringEncoding.UTF32, byteOrder = ByteOrder.BigEndian, needTerminator = false)
        stream.position = 0
        stream.forLines(StringEncoding.UTF32, ByteOrder.BigEndian) { assertEquals(listOf("a", "", "bc"), it.toList()) }
        assertTrue(stream.isEof)
        areaStream().forLines { assertEquals(emptyList(), it.toList()) }
        val closing = areaStream('a'.code)
        assertFailsWith<IllegalStateException> { closing.useLines { error("stop") } }
        assertTrue(closing.isClosed)
    }
}
