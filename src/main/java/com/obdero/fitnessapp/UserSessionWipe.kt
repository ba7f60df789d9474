/*
 * Wipes this session's local data by handing the app and this session to LocalWipe.
 */
package com.obdero.fitnessapp

import com.obdero.fitnessapp.account.LocalWipe

suspend fun UserSession.wipeLocalData() {
    LocalWipe.wipe(app, this)
}
