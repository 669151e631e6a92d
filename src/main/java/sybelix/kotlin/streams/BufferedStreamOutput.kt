/*
 * Callers see position, size and the other properties as the wrapped output reports them, so bytes
 * still waiting in the block are not counted there until they are handed on. writeBytes and
 * writeByte empty the block the moment it fills. Every hand-off made during writing is therefore
 * exactly bufferSize bytes long. Only flush or close hands on a shorter block.
 */
package sybelix.kotlin.streams

import java.io.IOException

/**
 * Gathers written bytes in a block of bufferSize bytes and hands them to the wrapped output's
 * writeBytes when the block is full, on flush and on close. The properties are the output's.
 */
class BufferedStreamOutput(private val output: StreamOutput, bufferSize: Int) : StreamOutput {
    private val buffer = ByteArray(bufferSize)
    /**
     * Count of waiting bytes at the start of buffer; between calls it stays below buffer.size
     * because a full block is handed on at once.
     */
    private var dataSize = 0

    override val isNetwork: Boolean
        get() = output.isNetwork
    override val isSeekable: Boolean
        get() = output.isSeekable
    override val isFixedSize: Boolean
        get() = output.isFixedSize
    override val isSupportLimit: Boolean
        get() = output.isSupportLimit
    override val position: Long
        get() = output.position
    override val limit: Long
        get() = output.limit
    override val size: Long
        get() = output.size
    override val bytesAvailable: Long
        get() = output.bytesAvailable
    override val isEof: Boolean
        get() = output.isEof
    override val isClosed: Boolean
        get() = output.isClosed
    override val defaultByteOrder: ByteOrder
        get() = output.defaultByteOrder
    override val defaultStringEncoding: StringEncoding
        get() = output.defaultStringEncoding

    /**
     * With bufferSize 4, dataSize 3 and 6 bytes in, the loop copies 1 byte and hands on the full
     * block, then copies 4 and hands them on, and leaves 1 waiting; size 0 copies nothing.
     */
    override fun writeBytes(buffer: ByteArray, size: Int, offset: Int) {
        var totalWritten = 0
        while (totalWritten < size) {
            val count = minOf(this.buffer.size - dataSize, size - totalWritten)
            System.arraycopy(buffer, offset + totalWritten, this.buffer, dataSize, count)
            dataSize += count
            totalWritten += count
            // Handing on a full block here restores free room, without which the next pass would
            // copy 0 bytes and never finish.
            if (dataSize == this.buffer.size)
                writeBlock()
        }
    }

    override fun writeByte(value: Byte) {
        // Needs no room check, since dataSize is below buffer.size on entry.
        buffer[dataSize++] = value
        if (dataSize == buffer.size)
            writeBlock()
    }

    @Throws(IOException::class)
    override fun flush() {
        // Waiting bytes must reach the output before it is flushed, or the flush would not include
        // them.
        writeBlock()
        output.flush()
    }

    @Throws(IOException::class)
    override fun close() {
        // Writes the last partial block before the output closes; otherwise those bytes would be
        // lost.
        writeBlock()
        output.close()
    }

    // Hands the gathered bytes to the output
    private fun writeBlock() {
        // An empty block is not handed on, so flush and close with nothing waiting make no
        // writeBytes call.
        if (dataSize > 0) {
            output.writeBytes(buffer, dataSize)
            dataSize = 0
        }
    }
}
