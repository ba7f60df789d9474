/*
 * Holds the navigation route strings and builds concrete routes from them. Constants containing
 * braces hold placeholders, and each matching function fills them in. Required values go in as
 * path segments after slashes, and optional ones as query parameters.
 */
package com.obdero.fitnessapp.ui.navigation

import com.obdero.fitnessapp.ui.share.ShareKind

internal object Routes {
    const val SPLASH = "splash"
    const val INTRO = "intro"
    const val HOME = "home"
    const val HISTORY = "history"
    const val DAILY_GOALS = "daily_goals"
    const val PROFILE_SETUP = "profile_setup"
    const val SESSION_DETAIL = "session_detail/{sessionId}"

    /**
     * For example, sessionDetail(42) gives session_detail/42, which matches the SESSION_DETAIL
     * pattern.
     */
    fun sessionDetail(sessionId: Long) = "session_detail/$sessionId"
    const val LOG = "log"
    const val ACHIEVEMENT_DETAIL = "achievement/{id}"

    fun achievementDetail(id: Long) = "achievement/$id"
    /**
     * newSession fills both placeholders, using an empty type when none is given.
     */
    const val NEW_SESSION = "new_session?type={type}&templateId={templateId}"
    const val MY_EXERCISES = "my_exercises"
    const val CUSTOM_GOALS = "custom_goals"
    const val LOCKER = "locker"
    const val PROFILE = "profile"
    const val PROFILE_DETAILS = "profile_details"
    const val SIGN_IN = "sign_in"

    const val APPEARANCE = "appearance"
    const val UNITS = "units"
    const val RESTORE = "restore"
    const val OUTDOOR_CARDIO = "outdoor_cardio?kind={kind}"

    /**
     * Called with no argument, this yields outdoor_cardio?kind=running.
     */
    fun outdoorCardio(kind: String = "running") = "outdoor_cardio?kind=$kind"
    const val ROUTE = "route"
    const val INDOOR_CARDIO = "indoor_cardio"
    const val CARDIO_SESSION_SUMMARY = "cardio_session_summary/{sessionId}"

    fun cardioSessionSummary(sessionId: Long) = "cardio_session_summary/$sessionId"
    const val STATS = "stats"
    const val FRIENDS = "friends"
    const val INBOX = "inbox"

    const val ACHIEVEMENTS = "achievements?highlight={highlight}"
    const val STRENGTH_WORKOUT = "strength_workout?templateId={templateId}"
    const val SHARE_CARD = "share_card/{kind}/{id}"

    // A missing template id is sent as -1.
    fun newSession(type: String? = null, templateId: Long? = null) = "new_session?type=${type ?: ""}&templateId=${templateId ?: -1L}"

    /**
     * A null id drops the query entirely, so the route is plain achievements, while 7 gives
     * achievements?highlight=7.
     */
    fun achievements(highlightId: Long? = null) = if (highlightId == null) "achievements" else "achievements?highlight=$highlightId"

    /**
     * As in newSession, a null template id is sent as -1, giving strength_workout?templateId=-1.
     */
    fun strengthWorkout(templateId: Long? = null) = "strength_workout?templateId=${templateId ?: -1L}"

    /**
     * The kind segment uses kind.name, the enum constant's declared name, and id defaults to 0.
     */
    fun shareCard(
        kind: ShareKind,
        id: Long = 0L,
    ) = "share_card/${kind.name}/$id"
}
