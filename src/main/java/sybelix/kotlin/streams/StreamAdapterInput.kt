/*
 * Wraps a StreamInput so it can be used wherever an AbstractStream is expected, giving read-only
 * access to it. Each read call and most status queries pass straight through to the wrapped input,
 * so position, EOF and closed state always reflect that object. Setters accept a value and discard
 * it, and buffer sizes and timeouts always report -1. Every write call throws
 * IllegalStateException, and canWrite and isWritable say no writing is possible. Closing the
 * adapter closes the wrapped input, so the two share one lifetime.
 */
package sybelix.kotlin.streams

import java.math.BigInteger

import kotlin.sequences.Sequence

class StreamAdapterInput(private val input: StreamInput): AbstractStream() {
    /**
     * Reported as false whatever the wrapped input supports, which fits the position setter below
     * ignoring its value.
     */
    override val isSeekable: Boolean
        get() = false
    override val isFixedSize: Boolean
        get() = input.isFixedSize
    override val isSupportLimit: Boolean
        get() = input.isSupportLimit
    /**
     * The setter ignores its value, so a read of this property still returns the input's own
     * default afterwards; change the byte order on the wrapped input instead.
     */
    override var defaultByteOrder: ByteOrder
        get() = input.defaultByteOrder
        set(_value) {}
    override var defaultStringEncoding: StringEncoding
        get() = input.defaultStringEncoding
        set(_value) {}
    /**
     * Assigning limit has no effect; the getter always reads the wrapped input's limit.
     */
    override var limit: Long
        get() = input.limit
        set(_value) {}
    /**
     * Assigning position does not move the read cursor, so the only way forward is skip or a read,
     * which advance the wrapped input.
     */
    override var position: Long
        get() = input.position
        set(_value) {}
    override val isReadable: Boolean
        get() = true
    override val isWritable: Boolean
        get() = false
    override val size: Long
        get() = input.size
    override val bytesAvailable: Long
        get() = input.bytesAvailable
    override val isEof: Boolean
        get() = input.isEof
    override val isNetwork: Boolean
        get() = input.isNetwork
    /**
     * The setter is empty, so neither the adapter nor its base type can mark it closed; the value
     * only changes when the wrapped input closes.
     */
    override var isClosed: Boolean
        get() = input.isClosed
        protected set(_value){}
    /**
     * Buffer sizes and timeouts are not forwarded: each getter returns -1 and each setter drops
     * its value.
     */
    override var readBufferSize: Int
        get() = -1
        set(_value) {}
    override var writeBufferSize: Int
        get() = -1
        set(_value) {}
    override var readTimeout: Int
        get() = -1
        set(_value) {}
    override var writeTimeout: Int
        get() = -1
        set(_value) {}
    override val canFetchMore: StreamInput.FetchHint
        get() = input.canFetchMore

    /**
     * The count returned is whatever the wrapped input actually skipped, which may be less than
     * requested.
     */
    override fun skip(bytes: Long): Long {
        return input.skip(bytes)
    }

    override fun canRead(bytes: Int): Boolean {
        return input.canRead(bytes)
    }

    /**
     * Arguments go through in the same size-then-offset order, and the result is the input's own
     * byte count.
     */
    override fun readBytes(buffer: ByteArray, size: Int, offset: Int): Int {
        return input.readBytes(buffer, size, offset)
    }

    override fun readByte(): Byte {
        return input.readByte()
    }

    override fun readByteUnsigned(): Int {
        return input.readByteUnsigned()
    }

    override fun readInt(bytes: Int, signed: Boolean, byteOrder: ByteOrder): Long {
        return input.readInt(bytes, signed, byteOrder)
    }

    override fun readLong(bytes: Int, signed: Boolean, byteOrder: ByteOrder): BigInteger {
        return input.readLong(bytes, signed, byteOrder)
    }

    override fun readShort(byteOrder: ByteOrder): Short {
        return input.readShort(byteOrder)
    }

    override fun readInt(byteOrder: ByteOrder): Int {
        return input.readInt(byteOrder)
    }

    override fun readLong(byteOrder: ByteOrder): Long {
        return input.readLong(byteOrder)
    }

    override fun readULong(byteOrder: ByteOrder): ULong {
        return input.readULong(byteOrder)
    }

    override fun readFloat(byteOrder: ByteOrder): Float {
        return input.readFloat(byteOrder)
    }

    override fun readDouble(byteOrder: ByteOrder): Double {
        return input.readDouble(byteOrder)
    }

    override fun readChar(encoding: StringEncoding, byteOrder: ByteOrder): Int {
        return input.readChar(encoding, byteOrder)
    }

    override fun readString(encoding: StringEncoding, length: Int, byteOrder: ByteOrder): String {
        return input.readString(encoding, length, byteOrder)
    }

    override fun readLine(encoding: StringEncoding, byteOrder: ByteOrder): String {
        return input.readLine(encoding, byteOrder)
    }

    /**
     * The block receives whatever sequence the wrapped input builds; how this differs from
     * useLines is decided by the input, not here.
     */
    override fun forLines(
        encoding: StringEncoding,
        byteOrder: ByteOrder,
        block: (Sequence<String>) -> Unit
    ) {
        return input.forLines(encoding, byteOrder, block)
    }

    override fun useLines(
        encoding: StringEncoding,
        byteOrder: ByteOrder,
        block: (Sequence<String>) -> Unit
    ) {
        return input.useLines(encoding, byteOrder, block)
    }

    /**
     * Nothing is ever written through this adapter, so there is nothing to flush.
     */
    override fun flush() {
    }

    /**
     * Closes the wrapped input itself, so after this call isClosed reports true only if the input
     * now reports it.
     */
    override fun close() {
        input.close()
    }

    /**
     * Returns false for any byte count, matching isWritable.
     */
    override fun canWrite(bytes: Int): Boolean {
        return false
    }

    /**
     * Each write method throws IllegalStateException without a message, and the Nothing return
     * type lets callers' code after the call be seen as unreachable.
     */
    override fun writeBytes(buffer: ByteArray, size: Int, offset: Int): Nothing {
        throw IllegalStateException()
    }

    override fun writeByte(value: Byte): Nothing {
        throw IllegalStateException()
    }

    override fun writeInt(value: Long, bytes: Int, byteOrder: ByteOrder): Nothing {
        throw IllegalStateException()
    }

    override fun writeLong(value: BigInteger, bytes: Int, byteOrder: ByteOrder): Nothing {
        throw IllegalStateException()
    }

    override fun writeShort(value: Short, byteOrder: ByteOrder): Nothing {
        throw IllegalStateException()
    }

    override fun writeInt(value: Int, byteOrder: ByteOrder): Nothing {
        throw IllegalStateException()
    }

    override fun writeLong(value: Long, byteOrder: ByteOrder): Nothing {
        throw IllegalStateException()
    }

    override fun writeULong(value: ULong, byteOrder: ByteOrder): Nothing {
        throw IllegalStateException()
    }

    override fun writeFloat(value: Float, byteOrder: ByteOrder): Nothing {
        throw IllegalStateException()
    }

    override fun writeDouble(value: Double, byteOrder: ByteOrder): Nothing {
        throw IllegalStateException()
    }

    override fun writeChar(value: Int, encoding: StringEncoding, byteOrder: ByteOrder): Nothing {
        throw IllegalStateException()
    }

    override fun writeBom(encoding: StringEncoding, byteOrder: ByteOrder): Nothing {
        throw IllegalStateException()
    }

    /**
     * Declared to return Int, as in the base type, yet it always throws before returning.
     */
    override fun writeString(
        value: String,
        encoding: StringEncoding,
        startIndex: Int,
        size: Int,
        byteOrder: ByteOrder,
        needTerminator: Boolean
    ): Int {
        throw IllegalStateException()
    }

    override fun writeLine(value: String, encoding: StringEncoding, byteOrder: ByteOrder): Int {
        throw IllegalStateException()
    }
}
