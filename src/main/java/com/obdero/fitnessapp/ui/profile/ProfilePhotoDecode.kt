/*
 * Hands decoding of the Uri to ProfilePhoto.decode and returns its nullable Bitmap as is.
 */
package com.obdero.fitnessapp.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.obdero.fitnessapp.profile.ProfilePhoto

internal fun decodeProfilePhoto(context: Context, uri: Uri): Bitmap? = ProfilePhoto.decode(context, uri)
