package com.obdero.fitnessapp.xp

import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders triples by their Long second component.
class SessionSecondComparator<T> : Comparator<Any?> {
    /**
     * Any argument that is not a non-null Triple makes the cast throw.
     */
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Any?, b: Any?): Int =
        compareValues((a as Triple<*, Long, *>).second, (b as Triple<*, Long, *>).second)
}
