package com.obdero.fitnessapp.share

import android.graphics.Bitmap

/** The user's picture as drawn on the share card. */
data class ShareIdentity(
    val avatar: Bitmap,
)
