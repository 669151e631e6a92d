package sybelix.kotlin.streams

import java.io.EOFException
import java.io.IOException

/**
 * Reads the wrapped input in blocks of bufferSize bytes and serves every read from the current
 * block. Closing it closes the input; the properties not counted here are the input's.
 */
class BufferedStreamInput(private val input: StreamInput, bufferSize: Int) : StreamInput {
    private val buffer = ByteArray(bufferSize)
    private var offset = 0
    private var dataSize = 0
    private val remaining: Int
        get() = dataSize - offset

    override val isNetwork: Boolean
        get() = input.isNetwork
    override val isSeekable: Boolean
        get() = input.isSeekable
    override val isFixedSize: Boolean
        get() = input.isFixedSize
    override val isSupportLimit: Boolean
        get() = input.isSupportLimit
    override val position: Long
        get() = input.position
    override val limit: Long
        get() = input.limit
    override val size: Long
        get() = input.size
    override val isClosed: Boolean
        get() = input.isClosed
    override val defaultByteOrder: ByteOrder
        get() = input.defaultByteOrder
    override val defaultStringEncoding: StringEncoding
        get() = input.defaultStringEncoding
    /**
     * The bytes still in the block are counted; -1 while the input does not know its own count.
     */
    override val bytesAvailable: Long
        get() = input.bytesAvailable.let { if (it < 0) -1 else it + remaining }
    override val isEof: Boolean
        get() = remaining == 0 && input.isEof

    override fun canRead(bytes: Int): Boolean = remaining >= bytes || input.canRead(bytes - remaining)

    /**
     * The block is spent first, the rest is skipped on the input.
     */
    @Throws(IOException::class)
    override fun skip(bytes: Long): Long {
        if (bytes <= 0L)
            return 0L
        val fromBlock = minOf(bytes, remaining.toLong()).toInt()
        offset += fromBlock
        return fromBlock + if (bytes > fromBlock) input.skip(bytes - fromBlock) else 0L
    }

    override fun readBytes(buffer: ByteArray, size: Int, offset: Int): Int {
        var totalRead = 0
        while (totalRead < size && (remaining > 0 || load() > 0)) {
            val count = minOf(remaining, size - totalRead)
            System.arraycopy(this.buffer, this.offset, buffer, offset + totalRead, count)
            this.offset += count
            totalRead += count
        }
        return totalRead
    }

    override fun readByte(): Byte {
        if (remaining == 0 && load() <= 0)
            throw EOFException()
        return buffer[offset++]
    }

    @Throws(IOException::class)
    override fun close() {
        input.close()
    }

    // Replaces the spent block with the next one and returns its size
    private fun load(): Int {
        offset = 0
        dataSize = input.readBytes(buffer).coerceAtLeast(0)
        return dataSize
    }
}
