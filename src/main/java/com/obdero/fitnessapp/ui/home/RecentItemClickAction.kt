/*
 * Binds one RecentActivityItem to a callback, so each no-argument call passes that item's type,
 * then its id.
 */
package com.obdero.fitnessapp.ui.home

@Suppress("UNCHECKED_CAST")
class RecentItemClickAction(
    private val onRecentItemClick: (String, Long) -> Unit,
    private val item: RecentActivityItem
) : () -> Unit {
    override fun invoke() = onRecentItemClick(
            item.type,
            item.id
        )
}
