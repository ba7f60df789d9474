/*
 * Maps a flow of Firebase users to their uids by wrapping each downstream collector in
 * UserUidCollector, so the upstream runs only while collected.
 */
package com.obdero.fitnessapp

import com.google.firebase.auth.FirebaseUser

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserUidFlow(private val flow: Flow<FirebaseUser?>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect re-collects the upstream flow and emits the uid of every user it sees.
        flow.collect(UserUidCollector(collector))
    }
}
