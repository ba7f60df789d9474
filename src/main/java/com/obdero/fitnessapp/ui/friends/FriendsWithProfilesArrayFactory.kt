/*
 * Returns an all-null RequestItem array with one slot for each flow in flowArray.
 */
package com.obdero.fitnessapp.ui.friends

import kotlinx.coroutines.flow.Flow

class FriendsWithProfilesArrayFactory(private val flowArray: Array<Flow<*>>) :
    () -> Array<RequestItem?> {

    override fun invoke(): Array<RequestItem?> {
        return arrayOfNulls(flowArray.size)
    }
}
