package sybelix.kotlin.streams

/**
 * Window of size bytes that starts at offset in a shared buffer.
 */
class ByteArea(val buffer: ByteArray, val size: Int, val offset: Int) : ByteAreaBased {
    override val byteArea: ByteArea
        get() = this
}
