/*
 * Orders route points by ascending timestamp, for sorting calls that take a Comparator.
 */
package com.obdero.fitnessapp.ui.share

import com.obdero.fitnessapp.data.RoutePoint

import kotlin.comparisons.compareValues

class RoutePointTimestampComparator : Comparator<RoutePoint> {
    override fun compare(a: RoutePoint, b: RoutePoint): Int = compareValues(a.timestamp, b.timestamp)
}
