package sybelix.kotlin.streams

/**
 * Anything that is backed by a ByteArea.
 */
interface ByteAreaBased {
    val byteArea: ByteArea
}
