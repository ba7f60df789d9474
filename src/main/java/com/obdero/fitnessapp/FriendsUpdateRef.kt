package com.obdero.fitnessapp

import com.obdero.fitnessapp.notifications.FitNotifier

/** Bound reference to [FitNotifier.friendsUpdate], which receives the list of friends. */
private fun friendsUpdateRef(notifier: FitNotifier): (List<String>) -> Unit = notifier::friendsUpdate
