package com.obdero.fitnessapp.share

import kotlin.Pair

/** Everything the shareable summary card needs to draw itself. */
sealed interface ShareCardContent {

    /** A recorded activity session. */
    data class Session(
        val activity: String,
        val date: String?,
        val distance: ShareStat,
        val stats: List<ShareStat>,
        /** Lat/lon points of the route. */
        val route: List<Pair<Double, Double>>,
        /** Optional quote shown on the card. */
        val quote: String? = null,
        val quoteCredit: String? = null,
        val routeView: RouteView = RouteView(),
    ) : ShareCardContent

    /** A day's totals against its goals. */
    data class DailySummary(
        val date: String,
        val steps: Int,
        val stepsGoal: Int,
        val waterMl: Int,
        val waterGoalMl: Int,
        val goalsDone: Int,
        val goalsTotal: Int,
        val streakDays: Int,
    ) : ShareCardContent

    /**
     * An achievement card. `unlockedOn` may be null. These three cases are the only
     * ShareCardContent types, so a `when` over them can be exhaustive.
     */
    data class Achievement(
        val title: String,
        val description: String,
        val achievementId: Long,
        val unlockedOn: String?,
        /** Optional quote shown on the card. */
        val quote: String? = null,
        val quoteCredit: String? = null,
    ) : ShareCardContent
}
