package com.obdero.fitnessapp

import com.obdero.fitnessapp.profile.ProfilePhoto

/** Shrinks [photo] when it is large, leaving a small one as it is. */
internal fun shrinkPhotoIfLarge(photo: ByteArray?): ByteArray? =
    photo?.let(ProfilePhoto::shrinkIfLarge)
