package com.obdero.fitnessapp.ui.share

import android.graphics.Bitmap
import com.obdero.fitnessapp.share.SharePhoto

/**
 * A photo as the card displays it: the decoded bitmap and its current crop.
 */
class PickedPhoto(val bitmap: Bitmap, val crop: SharePhoto)
