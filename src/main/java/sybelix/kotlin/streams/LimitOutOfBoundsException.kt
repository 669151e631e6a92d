/*
 * IOException that carries the offending position and limit as Long values.
 */
package sybelix.kotlin.streams

import java.io.IOException

class LimitOutOfBoundsException(val position: Long, val limit: Long, message: String? = null) : IOException(message)
