import sybelix.kotlin.streams.openBinaryStream
import java.io.File

// Writes a few numbers and a string to a file stream, reads them back and prints them.
fun main() {
    val file = File.createTempFile("example", ".bin")
    file.openBinaryStream(readOnly = false).use { stream ->
        stream.writeInt(42)
        stream.writeLong(-7L)
        stream.writeDouble(3.5)
        stream.writeString("hello, streams")
        stream.position = 0
        println(stream.readInt())
        println(stream.readLong())
        println(stream.readDouble())
        println(stream.readString())
    }
    file.delete()
}
