/*
 * Wraps a Stream so callers see it only through the StreamInput interface. Every property and
 * method forwards straight to the wrapped stream with its arguments unchanged, and the wrapper
 * keeps no state of its own. Because nothing is cached, flags such as isEof, isClosed, position
 * and limit are read fresh from the stream on each access. Reads made through the proxy therefore
 * move the same position that any other holder of the stream sees.
 */
package sybelix.kotlin.streams

import java.io.IOException
import java.math.BigInteger

/**
 * The stream passed in stays shared with the caller, so reads made directly on it and reads made
 * through this proxy interleave on one position.
 */
class ProxyStreamInput(private val stream: Stream) : StreamInput {

    override val isNetwork: Boolean
        get() = stream.isNetwork

    override val canFetchMore: StreamInput.FetchHint
        get() = stream.canFetchMore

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

    /**
     * Whatever skip count or IOException the wrapped stream produces reaches the caller unchanged;
     * the proxy adds no limit checks of its own.
     */
    @Throws(IOException::class)
    override fun skip(bytes: Long): Long {
        return stream.skip(bytes)
    }

    /**
     * Arguments go through in the order buffer, size, offset, so callers must follow the wrapped
     * stream's reading of size and offset.
     */
    override fun readBytes(buffer: ByteArray, size: Int, offset: Int): Int {
        return stream.readBytes(buffer, size, offset)
    }

    override fun readByte(): Byte {
        return stream.readByte()
    }

    override fun readByteUnsigned(): Int {
        return stream.readByteUnsigned()
    }

    override fun readInt(bytes: Int, signed: Boolean, byteOrder: ByteOrder): Long {
        return stream.readInt(bytes, signed, byteOrder)
    }

    override fun readLong(bytes: Int, signed: Boolean, byteOrder: ByteOrder): BigInteger {
        return stream.readLong(bytes, signed, byteOrder)
    }

    override fun canRead(bytes: Int): Boolean {
        return stream.canRead(bytes)
    }

    override fun readShort(byteOrder: ByteOrder): Short {
        return stream.readShort(byteOrder)
    }

    override fun readInt(byteOrder: ByteOrder): Int {
        return stream.readInt(byteOrder)
    }

    override fun readLong(byteOrder: ByteOrder): Long {
        return stream.readLong(byteOrder)
    }

    override fun readULong(byteOrder: ByteOrder): ULong {
        return stream.readULong(byteOrder)
    }

    override fun readFloat(byteOrder: ByteOrder): Float {
        return stream.readFloat(byteOrder)
    }

    override fun readDouble(byteOrder: ByteOrder): Double {
        return stream.readDouble(byteOrder)
    }

    override fun readChar(encoding: StringEncoding, byteOrder: ByteOrder): Int {
        return stream.readChar(encoding, byteOrder)
    }

    override fun readString(encoding: StringEncoding, length: Int, byteOrder: ByteOrder): String {
        return stream.readString(encoding, length, byteOrder)
    }

    override fun readLine(encoding: StringEncoding, byteOrder: ByteOrder): String {
        return stream.readLine(encoding, byteOrder)
    }

    /**
     * The block receives whatever line sequence the wrapped stream builds; any difference between
     * forLines and useLines comes from the stream, not from this proxy.
     */
    override fun forLines(encoding: StringEncoding, byteOrder: ByteOrder, block: (Sequence<String>) -> Unit) {
        stream.forLines(encoding, byteOrder, block)
    }

    override fun useLines(encoding: StringEncoding, byteOrder: ByteOrder, block: (Sequence<String>) -> Unit) {
        stream.useLines(encoding, byteOrder, block)
    }

    /**
     * Closing the proxy closes the shared stream itself, so any other code that still holds that
     * stream will also find it closed.
     */
    @Throws(IOException::class)
    override fun close() {
        stream.close()
    }

}
