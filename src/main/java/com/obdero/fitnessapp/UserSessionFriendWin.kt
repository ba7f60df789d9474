package com.obdero.fitnessapp

import com.obdero.fitnessapp.data.FriendResultEntity
import com.obdero.fitnessapp.ui.friends.FriendsChip

/** Post the "you won" notification for a result when friend notifications are enabled,
 *  selecting the matching period chip first. */
private suspend fun UserSession.notifyFriendWin(r: FriendResultEntity) {
    if (app.settingsRepository.current().friendNotifications) {
        // The chip is set before posting, and every kind other than "MONTH", including unexpected
        // values, selects WEEK.
        FriendsChip.set(app, if (r.kind == "MONTH") com.obdero.fitnessapp.friends.Period.MONTH else com.obdero.fitnessapp.friends.Period.WEEK)
        app.notifier.friendWin(com.obdero.fitnessapp.friends.ResultText.winNotification(r))
    }
}
