package sybelix.kotlin.streams

import java.io.Closeable

/**
 * Basic stream definition
 *
 * @property isSeekable stream support seek operation
 * @property isFixedSize stream has fixed size, otherwise stream can grow until resources are exhausted
 * @property isSupportLimit stream support put limits over position
 * @property limit high limit for position
 * @property size of stream
 * @property bytesAvailable bytes that can be read from stream
 * @property isEof true if current position is at or beyond the end of a stream with known size, otherwise false
 * @property isClosed checks if this stream is closed (for input/output operations)
 * @property defaultByteOrder default byte order
 * @property defaultStringEncoding default encoding for strings
 */
interface BasicStream : Closeable, AutoCloseable {
    val isSeekable: Boolean
    val isFixedSize: Boolean
    val isSupportLimit: Boolean
    val isNetwork: Boolean
    val position: Position
    val limit: Limit
    val size: Size
    /**
     * A negative size means unknown and gives -1. The limit is used only when it lies within
     * 0..size; e.g. size 100, limit 40, position 30 gives 10. Once size is known the result is
     * never negative.
     */
    val bytesAvailable: Size
        get() = if (size < 0)
            -1
        else if (isSupportLimit && (0 <= limit && limit <= size))
            if (position < limit) (limit - position) else 0
        else {
            if (position < size) (size - position) else 0
        }
    /**
     * Always false while size is negative, so a stream of unknown size never reports end of stream
     * here.
     */
    val isEof: Boolean
        get() = 0 <= size && size <= position
    val isClosed: Boolean
    val defaultByteOrder: ByteOrder
    val defaultStringEncoding: StringEncoding
}
