/*
 * Pairs a request's uid with its profile, which may be null.
 */
package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.PublicProfile

data class RequestItem(val uid: String, val profile: PublicProfile?)
