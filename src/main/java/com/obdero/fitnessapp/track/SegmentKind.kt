package com.obdero.fitnessapp.track

/** The activity kinds of a walk/run segment, each with a single-letter code. */
enum class SegmentKind(val code: String, val label: String, val short: String) {
    RUN("R", "Run", "R"),
    WALK("W", "Walk", "W"),
    ;

    companion object {
        /**
         * Unknown codes give null. Matching is case-sensitive, so "r" finds nothing.
         */
        fun of(code: String): SegmentKind? = entries.firstOrNull { it.code == code }
    }
}
