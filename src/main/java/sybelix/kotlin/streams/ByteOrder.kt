package sybelix.kotlin.streams

/**
 * Byte order of numbers in a stream. Unknown is what nativeByteOrder gives on a platform that is
 * neither little nor big endian.
 */
enum class ByteOrder {
    LittleEndian, BigEndian, Unknown
}
