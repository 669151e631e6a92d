package sybelix.kotlin.streams

fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

fun areaStream(vararg values: Int) = StreamByteArea(bytes(*values).let { it.asArea(it.size) })
