/*
 * Gives fixed-width names to Kotlin number types and Long names for positions, limits and sizes.
 */
package sybelix.kotlin.streams

typealias Position = Long
typealias Limit = Long
typealias Size = Long

typealias Int8 = Byte
typealias Int16 = Short
typealias UInt16 = UShort
typealias Int32 = Int
typealias UInt32 = UInt
typealias Int64 = Long
typealias UInt64 = ULong
typealias Float32 = Float
typealias Float64 = Double
