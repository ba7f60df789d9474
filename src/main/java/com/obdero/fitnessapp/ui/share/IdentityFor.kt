/*
 * Yields a ShareIdentity only when show is true and bitmap is non-null.
 */
package com.obdero.fitnessapp.ui.share

import android.graphics.Bitmap

import com.obdero.fitnessapp.share.ShareIdentity

private fun identityFor(bitmap: Bitmap?, show: Boolean): ShareIdentity? =
    bitmap?.takeIf { show }?.let { ShareIdentity(it) }
