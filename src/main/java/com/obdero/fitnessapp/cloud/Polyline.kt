package com.obdero.fitnessapp.cloud

import kotlin.math.roundToLong

/**
 * Compact track encoding (the Encoded Polyline format). Coordinates are rounded
 * to [PRECISION]-scale integers and stored as deltas, so nearby points cost a
 * couple of characters each. Decoding reverses it at 1e-5 degree resolution.
 */
internal object Polyline {

    /** Fixed-point scale for coordinates (five decimal places). */
    private const val PRECISION = 1e5

    /** Encode signed coordinate pairs as a polyline string. */
    fun encode(points: List<Pair<Double, Double>>): String {
        val sb = StringBuilder()
        // The first point is a delta from zero, so it is stored as its absolute value.
        var prevLat = 0L
        var prevLng = 0L
        for ((lat, lng) in points) {
            // Each delta is taken from the previous rounded value, not the raw one, so rounding
            // error never builds up along the track. For example, 38.5 becomes 3850000.
            val latE = (lat * PRECISION).roundToLong()
            val lngE = (lng * PRECISION).roundToLong()
            appendValue(sb, latE - prevLat)
            appendValue(sb, lngE - prevLng)
            prevLat = latE
            prevLng = lngE
        }
        return sb.toString()
    }

    /** Decode a polyline string back into (lat, lng) pairs. */
    fun decode(encoded: String): List<Pair<Double, Double>> {
        val values = readValues(encoded)
        // Values come in lat/lng pairs, so an odd count cannot be decoded.
        require(values.size % 2 == 0) { "Polyline has an odd number of values" }
        val points = ArrayList<Pair<Double, Double>>(values.size / 2)
        var lat = 0L
        var lng = 0L
        var i = 0
        while (i < values.size) {
            lat += values[i]
            lng += values[i + 1]
            points.add(lat / PRECISION to lng / PRECISION)
            i += 2
        }
        return points
    }

    /**
     * Encode a sequence of longs by delta + the same character packing as [encode].
     */
    fun encodeLongs(values: List<Long>): String {
        val sb = StringBuilder()
        var prev = 0L
        for (v in values) {
            appendValue(sb, v - prev)
            prev = v
        }
        return sb.toString()
    }

    /** Decode a string written by [encodeLongs] back into absolute values. */
    fun decodeLongs(encoded: String): List<Long> {
        val out = ArrayList<Long>()
        var running = 0L
        for (v in readValues(encoded)) {
            running += v
            out.add(running)
        }
        return out
    }

    // --- internals ----------------------------------------------------------

    private fun appendValue(sb: StringBuilder, value: Long) {
        // Zigzag encoding puts the sign in the low bit so small values of either sign stay short:
        // 1 becomes 2, and -1 becomes -2 inverted, which is 1.
        var v = if (value < 0) (value shl 1).inv() else value shl 1
        while (v >= 0x20) {
            // Five bits per character, lowest first. 0x20 marks that more characters follow, and
            // +63 keeps every character printable ('?' to '~').
            sb.append(((0x20L or (v and 0x1F)) + 63).toInt().toChar())
            v = v shr 5
        }
        sb.append((v + 63).toInt().toChar())
    }

    private fun readValues(encoded: String): List<Long> {
        val out = ArrayList<Long>()
        var i = 0
        while (i < encoded.length) {
            var result = 0L
            var shift = 0
            var b: Int
            do {
                // A string that ends on a character with the continuation bit set fails here
                // instead of reading past the end.
                require(i < encoded.length) { "Truncated polyline" }
                b = encoded[i].code - 63
                i++
                result = result or ((b and 0x1F).toLong() shl shift)
                shift += 5
            } while (b >= 0x20)
            // Reverses the zigzag step. A set low bit means the value was negative.
            out.add(if ((result and 1) != 0L) (result shr 1).inv() else result shr 1)
        }
        return out
    }
}
