package com.obdero.fitnessapp.ui.share

import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.track.SessionSegments
import com.obdero.fitnessapp.ui.design.ActivityNames

private val DETECTED_TITLES = setOf("Outdoor run", "Outdoor walk", "Walk + run")

fun shareActivity(s: CardioSession): String? =
    // The segment title comes first. Failing that, the session's own title is
    // used only when it is one of the DETECTED_TITLES; anything else falls
    // through to the generic activity name.
    SessionSegments.title(s.segmentList)
        ?: s.title.takeIf { it in DETECTED_TITLES }
        ?: ActivityNames.of(s.type, s.activityKind)

/**
 * Null when unsigned or the trimmed name is empty; otherwise a dash and the trimmed name, so "
 * Coach " gives "— Coach".
 */
fun quoteCredit(name: String, signed: Boolean): String? =
    name.trim().takeIf { signed && it.isNotEmpty() }?.let { "— $it" }
