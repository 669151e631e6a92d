/*
 * Combines the input and output interfaces into one stream with mutable position, limit, timeouts,
 * buffer sizes and defaults. It also supplies a default skip that seeks when it can and otherwise
 * reads and discards data.
 */
package sybelix.kotlin.streams

import java.io.IOException

interface Stream : StreamInput, StreamOutput {
    val isReadable: Boolean
    val isWritable: Boolean
    override var position: Long
    override var limit: Long
    var readTimeout: Int
    var writeTimeout: Int
    @set:Throws(IOException::class)
    var readBufferSize: Int
    var writeBufferSize: Int
    override var defaultByteOrder: ByteOrder
    override var defaultStringEncoding: StringEncoding
    @Throws(IOException::class)
    override fun skip(bytes: Long): Long {
        if (bytes <= 0L)
            return 0L

        val beforePosition = position
        // Seeking is used only when the current position is known (non-negative). The result is
        // the distance actually moved, so a stream that clamps position reports a shorter skip, or
        // 0 if it did not advance.
        if (isSeekable && beforePosition >= 0L) {
            position += bytes
            val afterPosition = position
            return if (afterPosition > beforePosition) afterPosition - beforePosition else 0L
        }
        // Not seekable: skip by reading and discarding data in blocks.
        val buffer = ByteArray(1024)
        var retrieved = 0
        // For example, skipping 2500 bytes reads 2 full 1024-byte blocks and then a 452-byte
        // remainder, returning 2500 if all of the data arrives.
        val blocks = bytes / buffer.size
        for (i in 0L until blocks) {
            retrieved = readBytes(buffer)
            if (retrieved != buffer.size)
                // A short block ends the skip early and returns the bytes counted so far, with a
                // negative read result counted as zero.
                return i * buffer.size + (if (retrieved > 0) retrieved else 0)
        }
        val rest = bytes % buffer.size
        retrieved = if (rest > 0) readBytes(buffer, rest.toInt()) else 0
        return (blocks * buffer.size + (if (retrieved > 0) retrieved else 0))
    }
}
