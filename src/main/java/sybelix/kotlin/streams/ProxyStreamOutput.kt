/*
 * Exposes a Stream only through the StreamOutput interface, and every property and method forwards
 * straight to the wrapped stream. It adds no buffering, checks or state of its own. Holders of the
 * proxy can write, flush and close, but they cannot reach the Stream itself or the setters that
 * Stream declares for position, limit and the defaults.
 */
package sybelix.kotlin.streams

import java.io.IOException
import java.math.BigInteger

/**
 * The wrapped stream is held privately and never replaced, so every call lands on the same
 * instance. Values such as position are read live from it on each access rather than cached here.
 */
class ProxyStreamOutput(private val stream: Stream) : StreamOutput {

    override val isNetwork: Boolean
        get() = stream.isNetwork
    override val bytesAvailable: Long
        get() = stream.bytesAvailable
    override val isEof: Boolean
        get() = stream.isEof
    override val isClosed: Boolean
        get() = stream.isClosed
    override val isSeekable: Boolean
        get() = stream.isSeekable
    override val isFixedSize: Boolean
        get() = stream.isFixedSize
    override val isSupportLimit: Boolean
        get() = stream.isSupportLimit
    /**
     * This is read-only here even though Stream declares position as a var, so moving the write
     * position has to go through the underlying stream.
     */
    override val position: Long
        get() = stream.position
    override val limit: Long
        get() = stream.limit
    override val size: Long
        get() = stream.size
    override val defaultByteOrder: ByteOrder
        get() = stream.defaultByteOrder
    override val defaultStringEncoding: StringEncoding
        get() = stream.defaultStringEncoding

    override fun canWrite(bytes: Int): Boolean {
        return stream.canWrite(bytes)
    }

    override fun writeBom(encoding: StringEncoding, byteOrder: ByteOrder) {
        stream.writeBom(encoding, byteOrder)
    }

    /**
     * Arguments pass through unchanged with size before offset, so callers must use that order
     * rather than the offset-then-length order of java.io.
     */
    override fun writeBytes(buffer: ByteArray, size: Int, offset: Int) {
        stream.writeBytes(buffer, size, offset)
    }

    override fun writeByte(value: Byte) {
        stream.writeByte(value)
    }

    override fun writeInt(value: Long, bytes: Int, byteOrder: ByteOrder) {
        stream.writeInt(value, bytes, byteOrder)
    }

    override fun writeLong(value: BigInteger, bytes: Int, byteOrder: ByteOrder) {
        stream.writeLong(value, bytes, byteOrder)
    }

    override fun writeShort(value: Short, byteOrder: ByteOrder) {
        stream.writeShort(value, byteOrder)
    }

    override fun writeInt(value: Int, byteOrder: ByteOrder) {
        stream.writeInt(value, byteOrder)
    }

    override fun writeLong(value: Long, byteOrder: ByteOrder) {
        stream.writeLong(value, byteOrder)
    }

    override fun writeULong(value: ULong, byteOrder: ByteOrder) {
        stream.writeULong(value, byteOrder)
    }

    override fun writeFloat(value: Float, byteOrder: ByteOrder) {
        stream.writeFloat(value, byteOrder)
    }

    override fun writeDouble(value: Double, byteOrder: ByteOrder) {
        stream.writeDouble(value, byteOrder)
    }

    override fun writeChar(value: Int, encoding: StringEncoding, byteOrder: ByteOrder) {
        stream.writeChar(value, encoding, byteOrder)
    }

    /**
     * The Int result from the stream is returned unchanged, since this class keeps no count of its
     * own.
     */
    override fun writeString(value: String, encoding: StringEncoding, startIndex: Int, size: Int, byteOrder: ByteOrder, needTerminator: Boolean): Int {
        return stream.writeString(value, encoding, startIndex, size, byteOrder, needTerminator)
    }

    override fun writeLine(value: String, encoding: StringEncoding, byteOrder: ByteOrder): Int {
        return stream.writeLine(value, encoding, byteOrder)
    }

    @Throws(IOException::class)
    override fun flush() {
        stream.flush()
    }

    @Throws(IOException::class)
    override fun close() {
        stream.close()
    }
}
