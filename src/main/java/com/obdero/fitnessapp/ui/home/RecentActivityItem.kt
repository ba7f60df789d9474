/*
 * One workout entry for Home's recent activity list; setCount defaults to zero.
 */
package com.obdero.fitnessapp.ui.home

data class RecentActivityItem(
    val id: Long,
    val type: String,
    val date: Long,
    val title: String,
    val durationSec: Int,
    val distanceMeters: Double,
    val steps: Int,
    val setCount: Int = 0,
)
