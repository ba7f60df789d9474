/*
 * Adapts a collector of uids so it can collect a stream of Firebase users, passing each emission
 * straight through in the order it arrives.
 */
package com.obdero.fitnessapp

import com.google.firebase.auth.FirebaseUser

import kotlinx.coroutines.flow.FlowCollector

class UserUidCollector(private val collector: FlowCollector<String?>) : FlowCollector<FirebaseUser?> {
    override suspend fun emit(value: FirebaseUser?) {
        // Only the uid is forwarded, and a null user becomes a null uid.
        collector.emit(value?.uid)
    }
}
