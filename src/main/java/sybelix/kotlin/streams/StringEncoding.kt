/*
 * Text encodings a stream can default to, which tryDetectBom chooses among.
 */
package sybelix.kotlin.streams

enum class StringEncoding {
	ASCII, UTF8, UTF16, UTF32
}
