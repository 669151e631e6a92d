/*
 * Wraps a StreamOutput so it can be used wherever an AbstractStream is expected, giving write-only
 * access to it. Write calls, flush, close and most status queries pass straight through to the
 * wrapped output, so position and closed state always reflect that object. Setters accept a value
 * and discard it, and buffer sizes and timeouts always report -1. Every read call throws
 * IllegalStateException, while skip and canRead quietly report that nothing can be read.
 */
package sybelix.kotlin.streams

import java.math.BigInteger

import kotlin.sequences.Sequence

class StreamAdapterOutput(private val output: StreamOutput): AbstractStream() {
    /**
     * Reported as false regardless of the wrapped output, consistent with the position setter
     * ignoring its value.
     */
    override val isSeekable: Boolean
        get() = false
    override val isFixedSize: Boolean
        get() = output.isFixedSize
    override val isSupportLimit: Boolean
        get() = output.isSupportLimit
    /**
     * The setter ignores its value, so a write using the default still uses the output's own byte
     * order; set it on the wrapped output.
     */
    override var defaultByteOrder: ByteOrder
        get() = output.defaultByteOrder
        set(_value) {}
    override var defaultStringEncoding: StringEncoding
        get() = output.defaultStringEncoding
        set(_value) {}
    override var limit: Long
        get() = output.limit
        set(_value) {}
    /**
     * Assigning position does not move the write cursor; only writes advance the wrapped output.
     */
    override var position: Long
        get() = output.position
        set(_value) {}
    override val isReadable: Boolean
        get() = false
    override val isWritable: Boolean
        get() = true
    override val size: Long
        get() = output.size
    override val bytesAvailable: Long
        get() = output.bytesAvailable
    override val isEof: Boolean
        get() = output.isEof
    override val isNetwork: Boolean
        get() = output.isNetwork
    /**
     * The setter is empty, so this flag changes only when the wrapped output closes.
     */
    override var isClosed: Boolean
        get() = output.isClosed
        protected set(_value) {}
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
    /**
     * Fixed at No instead of being asked of the output, since nothing can be read here.
     */
    override val canFetchMore: StreamInput.FetchHint
        get() = StreamInput.FetchHint.No

    /**
     * Returns 0 for any request and leaves the output's position unchanged, instead of throwing
     * like the read methods do.
     */
    override fun skip(bytes: Long): Long {
        return 0
    }

    /**
     * False for every byte count, matching isReadable.
     */
    override fun canRead(bytes: Int): Boolean {
        return false
    }

    /**
     * Each read method throws IllegalStateException without a message; callers should check
     * isReadable or canRead first.
     */
    override fun readBytes(buffer: ByteArray, size: Int, offset: Int): Int {
        throw IllegalStateException()
    }

    override fun readByte(): Byte {
        throw IllegalStateException()
    }

    override fun readByteUnsigned(): Int {
        throw IllegalStateException()
    }

    override fun readInt(bytes: Int, signed: Boolean, byteOrder: ByteOrder): Long {
        throw IllegalStateException()
    }

    override fun readLong(bytes: Int, signed: Boolean, byteOrder: ByteOrder): BigInteger {
        throw IllegalStateException()
    }

    override fun readShort(byteOrder: ByteOrder): Short {
        throw IllegalStateException()
    }

    override fun readInt(byteOrder: ByteOrder): Int {
        throw IllegalStateException()
    }

    override fun readLong(byteOrder: ByteOrder): Long {
        throw IllegalStateException()
    }

    override fun readULong(byteOrder: ByteOrder): ULong {
        throw IllegalStateException()
    }

    override fun readFloat(byteOrder: ByteOrder): Float {
        throw IllegalStateException()
    }

    override fun readDouble(byteOrder: ByteOrder): Double {
        throw IllegalStateException()
    }

    override fun readChar(encoding: StringEncoding, byteOrder: ByteOrder): Int {
        throw IllegalStateException()
    }

    override fun readString(encoding: StringEncoding, length: Int, byteOrder: ByteOrder): String {
        throw IllegalStateException()
    }

    override fun readLine(encoding: StringEncoding, byteOrder: ByteOrder): String {
        throw IllegalStateException()
    }

    /**
     * Declared Nothing because the block is never invoked: the call throws before any sequence
     * exists.
     */
    override fun forLines(
        encoding: StringEncoding,
        byteOrder: ByteOrder,
        block: (Sequence<String>) -> Unit
    ): Nothing {
        throw IllegalStateException()
    }

    override fun useLines(
        encoding: StringEncoding,
        byteOrder: ByteOrder,
        block: (Sequence<String>) -> Unit
    ): Nothing {
        throw IllegalStateException()
    }

    /**
     * Forwards to the wrapped output so buffered data reaches its destination.
     */
    override fun flush() {
        output.flush()
    }

    /**
     * Closes the wrapped output itself, so the adapter and output share one lifetime.
     */
    override fun close() {
        output.close()
    }

    /**
     * The answer comes entirely from the wrapped output, so limits or a closed state there decide
     * it.
     */
    override fun canWrite(bytes: Int): Boolean {
        return output.canWrite(bytes)
    }

    override fun writeBytes(buffer: ByteArray, size: Int, offset: Int) {
        return output.writeBytes(buffer, size, offset)
    }

    override fun writeByte(value: Byte) {
        output.writeByte(value)
    }

    override fun writeInt(value: Long, bytes: Int, byteOrder: ByteOrder) {
        output.writeInt(value, bytes, byteOrder)
    }

    override fun writeLong(value: BigInteger, bytes: Int, byteOrder: ByteOrder) {
        output.writeLong(value, bytes, byteOrder)
    }

    override fun writeShort(value: Short, byteOrder: ByteOrder) {
        return output.writeShort(value, byteOrder)
    }

    override fun writeInt(value: Int, byteOrder: ByteOrder) {
        return output.writeInt(value, byteOrder)
    }

    override fun writeLong(value: Long, byteOrder: ByteOrder) {
        return output.writeLong(value, byteOrder)
    }

    override fun writeULong(value: ULong, byteOrder: ByteOrder) {
        return output.writeULong(value, byteOrder)
    }

    override fun writeFloat(value: Float, byteOrder: ByteOrder) {
        return output.writeFloat(value, byteOrder)
    }

    override fun writeDouble(value: Double, byteOrder: ByteOrder) {
        return output.writeDouble(value, byteOrder)
    }

    override fun writeChar(value: Int, encoding: StringEncoding, byteOrder: ByteOrder) {
        output.writeChar(value, encoding, byteOrder)
    }

    override fun writeBom(encoding: StringEncoding, byteOrder: ByteOrder) {
        output.writeBom(encoding, byteOrder)
    }

    /**
     * Returns the output's own result unchanged; every argument, including startIndex, size and
     * needTerminator, passes through as given.
     */
    override fun writeString(
        value: String,
        encoding: StringEncoding,
        startIndex: Int,
        size: Int,
        byteOrder: ByteOrder,
        needTerminator: Boolean
    ): Int {
        return output.writeString(value, encoding, startIndex, size, byteOrder, needTerminator)
    }

    override fun writeLine(value: String, encoding: StringEncoding, byteOrder: ByteOrder): Int {
        return output.writeLine(value, encoding, byteOrder)
    }
}
