package sybelix.kotlin.streams

import java.io.IOException

/**
 * Basic abstract stream
 *
 * @property isClosed true if stream is closed, otherwise false
 */
abstract class AbstractStream : Stream {
    /**
     * Only subclasses can change this flag.
     */
    override var isClosed: Boolean = false
        protected set
    @set:Throws(IOException::class)
    override var readBufferSize: Int = -1
    override var writeBufferSize: Int = -1
    override var readTimeout: Int = -1
    override var writeTimeout: Int = -1
    override var defaultByteOrder: ByteOrder = nativeByteOrder
    override var defaultStringEncoding: StringEncoding = StringEncoding.UTF8
    /**
     * -1 turns off the checks in validateLimit.
     */
    override var limit: Long = -1
    override var position: Long = 0
    override val isNetwork: Boolean
        get() = false

    /**
     * Can read requested value
     *
     * @return true if value can be read, otherwise false
     */
    inline fun <reified T : Any> canReadValue(): Boolean =
        when (T::class) {
            // Byte widths must match what the matching read call consumes; String has no fixed
            // width, so it falls to the throwing branch here although read accepts it.
            Int8::class -> canRead(1)
            Int16::class, UInt16::class -> canRead(2)
            Int32::class, UInt32::class -> canRead(4)
            Int64::class, UInt64::class -> canRead(8)
            Float32::class -> canRead(4)
            Float64::class -> canRead(8)
            else -> throw IllegalArgumentException()
        }

    /**
     * Reads requested value from stream
     *
     * @return value read using default byte order and encoding
     */
    inline fun <reified T : Any> read(): T =
        when (T::class) {
            Int8::class -> readByte()
            Int16::class -> readShort()
            UInt16::class -> readUShort()
            Int32::class -> readInt()
            UInt32::class -> readUInt()
            Int64::class -> readLong()
            UInt64::class -> readULong()
            Float32::class -> readFloat()
            Float64::class -> readDouble()
            String::class -> readString()
            else -> throw IllegalArgumentException()
        } as T

    /**
     * Write value to stream
     *
     * @param value value to be written
     * @return result of the underlying write call
     */
    inline fun <T : Any> write(value: T): Any =
        when (value) {
            is Int8 -> writeByte(value)
            is Int16 -> writeShort(value)
            is UInt16 -> writeUShort(value)
            is Int32 -> writeInt(value)
            is UInt32 -> writeUInt(value)
            is Int64 -> writeLong(value)
            is UInt64 -> writeULong(value)
            is Float32 -> writeFloat(value)
            is Float64 -> writeDouble(value)
            is String -> writeString(value)
            is ByteArray -> writeBytes(value)
            else -> throw IllegalArgumentException()
        }

    /**
     * Validates if limit is reached
     *
     * @param bytes requested number of bytes
     * @param message to be used in LimitOutOfBoundsException
     */
    @Throws(LimitOutOfBoundsException::class)
    protected inline fun validateLimit(bytes: Int, message: String? = null) {
        // Checks are skipped for non-positive byte counts, streams without limit support, a
        // negative limit (the default -1, meaning no limit) or a negative position.
        if ((bytes > 0) && isSupportLimit && limit >= 0 && position >= 0) {
            // Throws when position is at or past the limit or fewer than bytes remain; e.g. limit
            // 10, position 8, bytes 4 leaves 2, so it throws.
            if ((position >= limit || (limit - position) < bytes))
                throw LimitOutOfBoundsException(position, limit, message)
        }
    }
}
