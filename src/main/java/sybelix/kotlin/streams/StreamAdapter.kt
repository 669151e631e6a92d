/*
 * Adapts a Java InputStream, an OutputStream or both to the AbstractStream interface, with the
 * direction fixed by which stream the constructor gets. Reads and writes go straight to the
 * wrapped stream; a call for a missing direction throws IllegalStateException. Multi-byte integers
 * pass through one scratch buffer that checkBufSize grows before each use. Seeking is not offered:
 * position reads -1, setting it does nothing, and size stays -1.
 */
package sybelix.kotlin.streams

import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger

class StreamAdapter(private val input:InputStream?,  private val output:OutputStream?):AbstractStream() {
    private companion object {
        @Deprecated("")
        const val DefaultBufferSize = 16
    }

    constructor(input: InputStream) : this(input, null)
    constructor(output: OutputStream) : this(null, output)

    /**
     * Fixed at construction: true only when an InputStream was passed.
     */
    private val readable:Boolean = input != null
    private val writable:Boolean = output != null
    private var seekable:Boolean = false
    private var fixedSize:Boolean = false
    private var supportLimit:Boolean = false
    override val size:Long = -1

    /**
     * Reused by every multi-byte read and write. It starts at 16 bytes; a 32-byte readLong swaps
     * in a 32-byte array that then stays.
     */
    private var buffer:ByteArray = ByteArray(DefaultBufferSize)

    override val isReadable: Boolean
        get() = readable
    override val isWritable: Boolean
        get() = writable
    override val isSeekable: Boolean
        get() = seekable
    override val isFixedSize: Boolean
        get() = fixedSize
    override val isSupportLimit: Boolean
        get() = supportLimit
    override val bytesAvailable: Long
        get() = input?.available()?.toLong() ?: -1

    /**
     * available() is 0 also while more data is on its way, so the end is reported only when a byte
     * peeked under a mark is missing; without mark support the end is not known.
     */
    override val isEof: Boolean
        get() = input != null && input.available() == 0 && input.markSupported() &&
                input.run { mark(1); val value = read(); reset(); value < 0 }

    override var position: Long
        get() = -1
        set(value) {/*-1 mean stream doesn't support function*/}

    /**
     * Uses InputStream.skip when there is input; a write-only adapter falls back to the base
     * implementation.
     */
    override fun skip(bytes: Long):Long =  input?.skip(bytes) ?: super.skip(bytes)

    /**
     * Takes size before offset, the reverse of InputStream.read. Returns how many bytes came,
     * which can be fewer than size, or -1 at end of stream.
     */
    override fun readBytes(buffer: ByteArray, size: Int, offset: Int): Int {
        if (input == null) throw IllegalStateException()

        return input.read(buffer, offset, size)
    }

    override fun readByte(): Byte {
        if (input == null) throw IllegalStateException()

        // InputStream.read gives -1 at end of stream, which becomes EOFException instead of a
        // byte.
        val value = input.read()
        if (value < 0) throw EOFException()
        return value.toByte()
    }

    override fun readInt(bytes: Int, signed: Boolean, byteOrder: ByteOrder): Long {
       if (input == null) throw IllegalStateException()

       checkBufSize(bytes)
       // Reads until `bytes` bytes have come, so only an end of stream before that throws
       // EOFException.
       if (input.readNBytes(buffer, 0, bytes) != bytes) throw  EOFException()

       return buffer.toInteger(bytes, signed, byteOrder)
    }

    override fun readLong(bytes: Int, signed: Boolean, byteOrder: ByteOrder): BigInteger {
        if (input == null) throw IllegalStateException()

        checkBufSize(bytes)
        // Same as readInt, except the bytes are turned into a BigInteger.
        if (input.readNBytes(buffer, 0, bytes) != bytes) throw EOFException()

        return buffer.toBigInteger(bytes, signed, byteOrder)
    }

    override fun readULong(byteOrder: ByteOrder): ULong {
        if (input == null) throw IllegalStateException()

        // Always exactly 8 bytes, so the width is not a parameter.
        checkBufSize(8)
        if (input.readNBytes(buffer, 0, 8) != 8) throw EOFException()

        return buffer.toUnsigned(byteOrder = byteOrder)
    }

    /**
     * Takes size before offset, the reverse of OutputStream.write.
     */
    override fun writeBytes(buffer: ByteArray, size: Int, offset: Int) {
        if (output == null) throw IllegalStateException()

        output.write(buffer, offset, size)
    }

    override fun writeByte(value: Byte) {
        if (output == null) throw IllegalStateException()

        output.write(value.toInt())
    }

    override fun writeInt(value: Long, bytes: Int, byteOrder: ByteOrder) {
        if (output == null) throw IllegalStateException()

        checkBufSize(bytes)
        // Only the first `bytes` bytes are filled and written; bytes left in the buffer from wider
        // earlier calls are not sent.
        value.toBytes(buffer, bytes, byteOrder)

        output.write(buffer, 0, bytes)
    }

    override fun writeLong(value: BigInteger, bytes: Int, byteOrder: ByteOrder) {
        if (output == null) throw IllegalStateException()

        checkBufSize(bytes)
        value.toBytes(buffer, bytes, byteOrder)

        output.write(buffer, 0, bytes)
    }

    override fun writeULong(value: ULong, byteOrder: ByteOrder) {
        if (output == null) throw IllegalStateException()

        checkBufSize(8)
        value.toBytes(buffer, byteOrder = byteOrder)
        output.write(buffer, 0, 8)
    }

    override fun flush() {
        output?.flush()
    }

    /**
     * Sets isClosed first, then closes whichever wrapped streams exist.
     */
    override fun close() {
        isClosed = true
        input?.close()
        output?.close()
    }

    private inline fun checkBufSize(bytes:Int) {
        // A zero or negative width throws IllegalArgumentException. The buffer only grows and
        // never shrinks.
        require(bytes > 0)

        if (bytes > buffer.size) buffer = ByteArray(bytes)
    }
}
