/*
 * Presents a RandomAccessFile as a seekable stream, with one buffer that prefetches reads and
 * another that collects writes before they reach the file. Before each read, pending writes are
 * flushed. Before each write, the read buffer is dropped and the file pointer moves back to the
 * caller's logical position, so in practice only one buffer holds data at a time. The position,
 * size and buffer-size properties fold the buffered bytes into the file pointer and file length.
 * Typed integer reads and writes work directly inside the buffers, reversing byte order when the
 * requested order differs from nativeByteOrder.
 */
package sybelix.kotlin.streams

import java.io.EOFException
import java.io.File
import java.io.Flushable
import java.io.RandomAccessFile
import java.math.BigInteger

/**
 * Opened in "r" mode when readOnly and in "rw" mode otherwise. The write buffer starts at
 * DefaultBufferSize, and the read buffer starts at readBufferSize, or DefaultBufferSize when that
 * is zero or less.
 */
class StreamFile
(filename: String, readOnly: Boolean = false, initialSize: Long = -1, readBufferSize: Int = 0)
    : AbstractStream() {
    constructor(file: File, readOnly: Boolean = false, initialSize: Long = -1, readBufferSize: Int = 0) :
            this(file.path, readOnly, initialSize, readBufferSize)

    override val isReadable: Boolean = true
    override val isWritable: Boolean = !readOnly

    override val isSeekable: Boolean = true
    // A read-only file cannot grow, so its size is fixed.
    override val isFixedSize: Boolean = readOnly
    override val isSupportLimit: Boolean = true

    // Buffered writes past the end of the file count too.
    override val size: Long
        get() = if (writeBuffer.hasData) maxOf(file.length(), writeBuffer.position) else file.length()
    override var readBufferSize: Int
        get() = readBuffer.size
        set(value) = resizeReadBuffer(value)
    override var writeBufferSize: Int
        get() = writeBuffer.size
        set(value) = resizeWriteBuffer(value)
    // The file pointer runs ahead of the caller while read-ahead data is buffered and lags behind
    // while writes are pending, so each buffer reports the logical position itself.
    override var position: Long
        get() {
            if (hasReadBuffer && readBuffer.hasData)
                return readBuffer.position
            else if (hasWriteBuffer && writeBuffer.hasData)
                return writeBuffer.position
            return file.filePointer
        }
        set(value) {
            // Pending writes go out first so the seek cannot strand them at the wrong offset. A
            // target inside the loaded read data only moves the offset; any other target resets
            // the buffer and seeks the file, and negative targets are clamped to 0.
            writeBuffer.flush()
            if (!readBuffer.seek(value)) {
                readBuffer.reset()
                file.seek(if (value >= 0) value else 0)
            }
        }

    private val file: RandomAccessFile = RandomAccessFile(filename, if (readOnly) "r" else "rw")

    private val readBuffer = ReadBuffer(readBufferSize)
    private val writeBuffer = WriteBuffer()
    private val hasReadBuffer: Boolean
        get() = readBufferSize > 0
    private val hasWriteBuffer: Boolean
        get() = writeBufferSize > 0

    init {
        // The default initialSize of -1 leaves the existing length alone; a value of 0 or more
        // truncates or extends the file.
        if (!readOnly && initialSize >= 0)
            file.setLength(initialSize)
    }

    override fun readBytes(buffer: ByteArray, size: Int, offset: Int): Int {
        validateRead(size)
        if (hasReadBuffer) {
            // Requests no larger than the buffer are served through it, with reloads as needed.
            // Larger ones discard the buffer, which seeks back to the logical position, and then
            // read the file directly. The buffered path may return fewer than size bytes, or 0, at
            // end of file.
            if (size <= readBuffer.size) {
                require(size > 0)
                if (readBuffer.available >= size) {
                    System.arraycopy(readBuffer.buffer, readBuffer.offset, buffer, offset, size)
                    readBuffer.offset += size
                    return size
                } else {
                    var totalReaden = 0
                    while (totalReaden < size) {
                        val readen = readBuffer.load()
                        if (readen <= 0)
                            break
                        val needed = size - totalReaden
                        val cnt = if (readBuffer.available < needed) readBuffer.available else needed
                        System.arraycopy(readBuffer.buffer, readBuffer.offset, buffer, offset + totalReaden, cnt)
                        readBuffer.offset += cnt
                        totalReaden += cnt
                    }
                    return totalReaden
                }
            }
            else
                discardReadBuffer()
        }
        return file.read(buffer, offset, size)
    }

    override fun writeBytes(buffer: ByteArray, size: Int, offset: Int) {
        validateWrite(size)
        if (hasWriteBuffer) {
            // Writes that fit the buffer size are appended, flushing whenever the buffer fills.
            // Larger writes flush the buffer first so that the bytes stay in order, then go
            // straight to the file.
            if (size <= writeBuffer.size) {
                require(size > 0)
                if (size <= writeBuffer.capacity) {
                    System.arraycopy(buffer, offset, writeBuffer.buffer, writeBuffer.dataSize, size)
                    writeBuffer.dataSize += size
                } else {
                    var totalWritten  = 0
                    while(totalWritten < size) {
                        if (writeBuffer.capacity <= 0)
                            writeBuffer.flush()
                        val needed = size - totalWritten
                        val cnt = if (writeBuffer.capacity < needed) writeBuffer.capacity else needed
                        System.arraycopy(buffer, offset + totalWritten, writeBuffer.buffer, writeBuffer.dataSize, cnt)
                        writeBuffer.dataSize += cnt
                        totalWritten += cnt
                    }
                }
                return
            }
            else
                discardWriteBuffer()
        }
        file.write(buffer, offset, size)
    }

    override fun readByte(): Byte {
        validateRead(1)
        if (hasReadBuffer) {
            if (readBuffer.available < 1) {
                if (readBuffer.load() < 1)
                    throw EOFException()
            }
            return readBuffer.buffer[readBuffer.offset++]
        }
        return file.readByte()
    }

    override fun writeByte(value: Byte) {
        validateWrite(1)
        if (hasWriteBuffer)
            writeBuffer.writeByte(value)
        else
            file.writeByte(value.toInt())
    }

    // When byteOrder equals nativeByteOrder, buffer byte i lands at bits 8*i; otherwise the bytes
    // are taken in reverse.
    override fun readInt(bytes: Int, signed: Boolean, byteOrder: ByteOrder) = readAndProcess(bytes) {
        buffer, offset ->
            require(bytes in 1..8)
            require(nativeByteOrder != ByteOrder.Unknown)
            val directOrder = byteOrder == nativeByteOrder
            var value = 0L
            for (i in 0 until bytes)
                value = value or ((buffer[offset + (if (directOrder) i else (bytes - i - 1))].toUByte().toLong()) shl (i * 8))
            // Sign extension for words shorter than 8 bytes
            if (signed && bytes < 8 && (value shr (bytes * 8 - 1)) != 0L)
                value = value or (-1L shl (bytes * 8))
            value
    }

    override fun writeInt(value: Long, bytes: Int, byteOrder: ByteOrder) = writeAndProcess(bytes) {
        buffer, offset ->
            require(bytes in 1..8)
            check(nativeByteOrder != ByteOrder.Unknown)
            for (i in 0 until bytes)
                buffer[offset + i] = (value shr (8 * (if (byteOrder == nativeByteOrder) i else (bytes - 1 - i)))).toByte()
    }

    override fun readLong(bytes: Int, signed: Boolean, byteOrder: ByteOrder) = readAndProcess(bytes) {
        buffer, offset ->
            buffer.toBigInteger(bytes, signed, byteOrder, offset)
    }

    // The eight bytes are assembled as in readInt without sign extension, and toULong then
    // reinterprets the bit pattern.
    override fun readULong(byteOrder: ByteOrder) = readAndProcess(8) {
        buffer, offset ->
            require(nativeByteOrder != ByteOrder.Unknown)
            val directOrder = byteOrder == nativeByteOrder
            var value = 0L
            for (i in 0 until 8)
                value = value or (((buffer[offset + (if (directOrder) i else (8 - i - 1))].toUByte().toLong())) shl (i * 8))
            value.toULong()
    }

    // Shifting the BigInteger and taking toByte keeps only the low eight bits of each shifted
    // value, so bytes beyond the requested width are dropped.
    override fun writeLong(value: BigInteger, bytes: Int, byteOrder: ByteOrder) = writeAndProcess(bytes) {
        buffer, offset ->
            check(nativeByteOrder != ByteOrder.Unknown)
            for (i in 0 until bytes)
                buffer[offset + i] = (value shr (8 * (if (byteOrder == nativeByteOrder) i else (bytes - 1 - i)))).toByte()
    }

    override fun writeULong(value: ULong, byteOrder: ByteOrder) = writeAndProcess(8) {
        buffer, offset ->
            check(nativeByteOrder != ByteOrder.Unknown)
            val long = value.toLong()
            for (i in 0 until 8)
                // toByte keeps only the low eight bits, so ushr gives the same bytes that shr
                // would.
                buffer[offset + i] = (long ushr (8 * (if (byteOrder == nativeByteOrder) i else (8 - 1 - i)))).toByte()
    }

    override fun flush() {
        writeBuffer.flush()
        // Beyond handing the buffered bytes to the file, sync asks the OS to push them to the
        // storage device.
        file.fd.sync()
    }

    override fun close() {
        // The finally block closes the file even when the final flush throws.
        isClosed = true
        try {
            writeBuffer.flush()
        } finally {
            file.close()
        }
    }

    // Makes sure the read buffer holds at least `bytes` bytes and hands them to the action
    private inline fun <T> readAndProcess(bytes: Int, action: (ByteArray, Int)->T) : T {
        validateRead(bytes)

        // A buffer smaller than the value is replaced; the resize discards it first, so the
        // logical position is kept.
        if (readBuffer.size < bytes)
            resizeReadBuffer(bytes)

        if (hasReadBuffer) {
            if (readBuffer.available < bytes) {
                // load returns the number of unread bytes, so a short file tail raises
                // EOFException rather than decoding a partial value.
                if (readBuffer.load() < bytes)
                    throw EOFException()
            }
        } else {
            readBuffer.reset()
            if (file.read(readBuffer.buffer, readBuffer.offset, bytes) != bytes)
                throw EOFException()
        }

        // The action decodes from the current offset, and the offset is advanced only afterwards,
        // so the value is consumed only if decoding returns normally.
        val value = action(readBuffer.buffer, readBuffer.offset)
        readBuffer.offset += bytes
        return value
    }

    // Lets the action fill `bytes` bytes at the end of the write buffer, then commits them
    private inline fun writeAndProcess(bytes: Int, action: (ByteArray, Int)->Unit) {
        validateWrite(bytes)

        if (writeBuffer.size < bytes)
            resizeWriteBuffer(bytes)
        // Flushing guarantees a contiguous free tail of at least `bytes` bytes, starting at
        // dataSize, for the action to fill.
        if (writeBuffer.capacity < bytes)
            writeBuffer.flush()

        action(writeBuffer.buffer, writeBuffer.dataSize)

        if (hasWriteBuffer)
            writeBuffer.dataSize += bytes
        else
            file.write(writeBuffer.buffer, writeBuffer.dataSize, bytes)
    }

    // resize allocates a fresh array, so the buffered data must be given up, with the file
    // repositioned, before the array is swapped.
    private fun resizeReadBuffer(size: Int) {
        if (readBuffer.size != size) {
            discardReadBuffer()
            readBuffer.resize(size)
        }
    }

    private fun resizeWriteBuffer(size: Int) {
        if (writeBuffer.size != size) {
            discardWriteBuffer()
            writeBuffer.resize(size)
        }
    }

    // The file pointer sits past the prefetched bytes. Seeking it back to the logical position
    // keeps the next direct read or write from skipping them.
    private fun discardReadBuffer() {
        if (readBuffer.dataSize > 0) {
            file.seek(readBuffer.position)
            readBuffer.reset()
        }
    }

    private fun discardWriteBuffer() {
        writeBuffer.flush()
    }

    // Flushing pending writes first lets the read see them and leaves the file pointer at the
    // logical position.
    private fun validateRead(bytes: Int) {
        validateLimit(bytes)
        if (hasWriteBuffer)
            discardWriteBuffer()
    }

    // check throws IllegalStateException on a read-only stream before anything is touched.
    private fun validateWrite(bytes: Int) {
        check(isWritable)
        validateLimit(bytes)
        if (hasReadBuffer)
            discardReadBuffer()
    }

    // The setters keep 0 <= offset <= dataSize <= buffer.size. Shrinking dataSize below offset
    // pulls offset back with it, so offset always marks the next byte to read or the write cursor.
    private open class Buffer(initialSize: Int = DefaultBufferSize) {
        var offset = 0
            set(value) {
                if (value != field)
                    field = if (value < 0) 0 else if (value > dataSize) dataSize else value
            }
        var dataSize = 0
            set(value) {
                if (value != field) {
                    field = if (value < 0) 0 else if (value > buffer.size) buffer.size else value
                    if (offset > field)
                        offset = dataSize
                }
            }
        var buffer = allocBuffer(initialSize)
            private set
        val hasData
            get() = dataSize > 0
        val available
            get() = dataSize - offset
        val capacity
            get() = buffer.size - dataSize
        val size
            get() = buffer.size
        /**
         * The base class has no file position to report and returns -1; both subclasses override
         * it.
         */
        open val position: Long
            get() = -1

        fun resize(size: Int) {
            if (size != buffer.size) {
                buffer = allocBuffer(size)
                offset = 0
                dataSize = 0
            }
        }

        fun reset() {
            offset = 0
            dataSize = 0
        }

        /**
         * A requested size of zero or less falls back to DefaultBufferSize, so the array is never
         * empty.
         */
        private fun allocBuffer(size: Int) = ByteArray(if (size > 0) size else DefaultBufferSize)
    }

    private inner class ReadBuffer(initialSize: Int = DefaultBufferSize) : Buffer(initialSize) {
        /**
         * The buffer holds the dataSize bytes that end at the file pointer. For example, with
         * filePointer 100, dataSize 16 and offset 4, the logical position is 88.
         */
        override val position: Long
            get() = file.filePointer - dataSize + offset

        /**
         * A move succeeds only if the target lies within the loaded bytes, the end included.
         * Continuing the example above, seek(95) moves offset to 11, while seek(80) would need
         * offset -4 and returns false.
         */
        fun seek(position: Long) : Boolean {
            if (dataSize <= 0)
                return false
            else {
                val seek = position - this.position
                val newOffset = offset + seek
                if (newOffset < 0 || newOffset > dataSize)
                    return false
                offset += seek.toInt()
                return true
            }
        }

        // Moves unread bytes to the front and fills the rest from the file
        fun load(): Int {
            val remaining = dataSize - offset
            if (remaining > 0) {
                // When unread bytes already fill the whole buffer there is no room to load more,
                // and 0 is returned.
                if (remaining >= buffer.size)
                    return 0
                else {
                    System.arraycopy(buffer, offset, buffer, 0, remaining)
                    dataSize = remaining
                    offset = 0
                }
            } else
                reset()
            // At end of file, read returns -1, which is not added, so the result is just the
            // unread bytes left.
            val received = file.read(buffer, dataSize, buffer.size - dataSize)
            if (received > 0)
                dataSize += received
            return dataSize - offset
        }

        fun readByte(): Byte{
            if (available < 1) {
                if (load() < 1)
                    throw EOFException()
            }
            return buffer[offset++]
        }

        /**
         * Follows the same steps as the buffered path of the outer readBytes: a direct copy when
         * enough bytes are unread, otherwise load and copy until size bytes are read or load
         * yields nothing.
         */
        fun readBytes(buffer: ByteArray, size: Int, offset: Int): Int {
            require(size > 0)
            if (available >= size) {
                System.arraycopy(this.buffer, this.offset, buffer, offset, size)
                this.offset += size
                return size
            }
            var totalReaden = 0
            while (totalReaden < size) {
                val readen = load()
                if (readen <= 0)
                    break
                val needed = size - totalReaden
                val cnt = if (available < needed) available else needed
                System.arraycopy(this.buffer, this.offset, buffer, offset + totalReaden, cnt)
                this.offset += cnt
                totalReaden += cnt
            }
            return totalReaden
        }
    }

    private inner class WriteBuffer(initialSize: Int = DefaultBufferSize) : Buffer(initialSize), Flushable {
        /**
         * Buffered bytes will be written at the current file pointer, so the logical end lies
         * dataSize bytes beyond it.
         */
        override val position: Long
            get() = file.filePointer + dataSize

        fun writeByte(value: Byte) {
            if (capacity < 1)
                flush()
            buffer[dataSize++] = value
        }

        /**
         * When size exceeds the free capacity, bytes are copied in chunks that each fill the free
         * space, flushing whenever the buffer is full.
         */
        fun writeBytes(buffer: ByteArray, size: Int, offset: Int) {
            require(size > 0)
            if (size <= capacity) {
                System.arraycopy(buffer, offset, this.buffer, dataSize, size)
                dataSize += size
            } else {
                var totalWritten  = 0
                while(totalWritten < size) {
                    if (capacity <= 0)
                        flush()
                    val needed = size - totalWritten
                    val cnt = if (capacity < needed) capacity else needed
                    System.arraycopy(buffer, offset + totalWritten, this.buffer, dataSize, cnt)
                    dataSize += cnt
                    totalWritten += cnt
                }
            }
        }

        override fun flush() {
            if (dataSize > 0) {
                // Writes at the current file pointer and advances it, which keeps position
                // consistent once the buffer is emptied.
                file.write(buffer, 0, dataSize)
                offset = 0
                dataSize = 0
            }
        }
    }

    private companion object {
        @Deprecated("Temporary for dev and test purposes")
        @Suppress("unused")
        const val DefaultBufferSize = 16
    }
}
