/*
 * Packs an optional identity and level into one Pair, in that order.
 */
package com.obdero.fitnessapp.ui.share

import com.obdero.fitnessapp.share.ShareIdentity
import com.obdero.fitnessapp.share.ShareLevel

private fun pairIdentityLevel(id: ShareIdentity?, lv: ShareLevel?): Pair<ShareIdentity?, ShareLevel?> =
    id to lv
