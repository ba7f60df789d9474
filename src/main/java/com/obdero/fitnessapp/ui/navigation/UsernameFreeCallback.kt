package com.obdero.fitnessapp.ui.navigation

import com.obdero.fitnessapp.UserSession

/**
 * Exposes [UserSession.usernameFree] as a `suspend (String) -> Boolean`
 * function reference.
 */
internal fun usernameFreeCallback(session: UserSession): suspend (String) -> Boolean? = session::usernameFree
