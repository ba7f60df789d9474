package com.obdero.fitnessapp.ui.inbox

/**
 * One inbox row; its timestamp decides its place in the newest-first feed.
 */
data class InboxEvent(
    val kind: InboxEventKind,
    val title: String,
    val subtitle: String,
    val timestamp: Long,
    /** Optional period identifier; null when not set. */
    val periodId: String? = null,
)
