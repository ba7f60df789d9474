/*
 * Asks the app's device sessions to check this user's session, tagged as a worker trigger.
 */
package com.obdero.fitnessapp

import com.obdero.fitnessapp.account.SessionTrigger

suspend fun UserSession.checkDeviceSession() {
    app.deviceSessions.check(uid, SessionTrigger.WORKER)
}
