/*
 * Works out how many bytes a string takes in a chosen StringEncoding. forCodePoints walks the
 * string one code point at a time, joins surrogate pairs and passes each code point to a lambda.
 * lengthBytes adds up the size of each code point inside that lambda and then adds a terminator.
 */
package sybelix.kotlin.streams

import java.nio.charset.CharacterCodingException

/**
 * Returns how many code points were passed to block. startIndex and size count code points, not
 * chars, and a size of 0 or less means there is no limit.
 */
internal inline fun String.forCodePoints(startIndex: Int = 0, size: Int = -1, block: (i: Int, ch1: Char, ch2: Char, codePoint: Int, isSurrogate: Boolean) -> Boolean): Int {
    var i = 0
    var charsIndex = 0
    var chars = 0

    while (i < this.length) {
        val ch1 = this[i++]
        var ch2: Char = 0.toChar()
        var codePoint = 0
        var isSurrogate = false

        if (Character.isHighSurrogate(ch1)) {
            // A high surrogate at the very end of the string has no low surrogate to pair with, so
            // the string is rejected.
            if (i >= this.length) throw CharacterCodingException()

            ch2 = this[i++]
            if (Character.isLowSurrogate(ch2)) {
                codePoint = Character.toCodePoint(ch1, ch2)
                isSurrogate = true
            } else {
                throw CharacterCodingException()
            }
        } else {
            // When a code point is a single char, ch2 repeats ch1, so block always gets both char
            // arguments filled in.
            ch2 = ch1
            codePoint = ch1.toInt()
        }

        // Code points before startIndex are still decoded, so bad surrogates there still throw,
        // but they are never passed to block.
        if (charsIndex++ >= startIndex) {
            // chars goes up before the break, so the code point for which block returns false
            // still counts in the result.
            if (!block(chars++, ch1, ch2, codePoint, isSurrogate))
                break
            if (size in 1..chars)
                break
        }
    }

    return chars
}

fun String.lengthBytes(encoding: StringEncoding = StringEncoding.UTF8, startIndex: Int = 0, size: Int = -1, needTerminator: Boolean = true): Int {
    var length = 0
    var isZero = false

    this.forCodePoints(startIndex, size) { i, ch1, ch2, codePoint, isSurrogate ->
        length += when(encoding) {
            StringEncoding.UTF8 -> {
                val sz = when {
                    codePoint in 0x0..0x7F -> 1
                    codePoint in 0x80..0x07FF -> 2
                    codePoint in 0x0800..0xFFFF -> 3
                    codePoint in 0x010000..0x10FFFF -> 4
                    else -> -1
                }
                if (sz in 1..4) sz else throw CharacterCodingException()
            }

            StringEncoding.ASCII -> {
                if (codePoint in 0x0..0x7F) 1 else throw CharacterCodingException()
            }

            StringEncoding.UTF16 -> {
                // A surrogate pair is two UTF-16 units, which is four bytes; any other code point
                // is one unit, which is two bytes.
                if (isSurrogate) 4 else 2
            }

            StringEncoding.UTF32 -> {
                4
            }
        }
        isZero = codePoint == 0

        // stop at an embedded terminator
        !(needTerminator && isZero)
    }

    // The terminator is added only when no zero code point ended the walk, because such a zero was
    // already counted. For example, "A€" in UTF8 gives 1 + 3 + 1 = 5.
    if (needTerminator && !isZero) {
        length += when (encoding) {
            StringEncoding.UTF8 -> 1
            StringEncoding.ASCII -> 1
            StringEncoding.UTF16 -> 2
            StringEncoding.UTF32 -> 4
        }
    }
    return length
}
