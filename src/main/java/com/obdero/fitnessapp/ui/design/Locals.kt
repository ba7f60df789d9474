/*
 * Holds the snackbar composition local, which fails fast when no host provides it, and a Context
 * helper that opens a share chooser for plain text.
 */
package com.obdero.fitnessapp.ui.design

import android.content.Context
import android.content.Intent
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.staticCompositionLocalOf

/** The host's snackbar state, for screens that report through it. */
val LocalSnackbarHostState = staticCompositionLocalOf<SnackbarHostState> { error("No SnackbarHostState provided") }

/** Opens the system share sheet for [text], with [title] as its heading and subject. */
fun Context.shareText(title: String, text: String) {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, title)
        .putExtra(Intent.EXTRA_TEXT, text)
    // NEW_TASK lets this start from a Context that is not an Activity.
    startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
