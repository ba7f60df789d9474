/*
 * Shows the restore of the user's backup by collecting the view model's state flow and switching
 * the icon, texts and controls between a restoring look and a failed look. Reaching DONE calls
 * onFinished from a LaunchedEffect keyed on the state. FAILED offers a retry through restore and
 * an exit through continueWithoutIt, which is handed onFinished. Any state other than FAILED, DONE
 * included, draws as restoring with a spinner.
 */
package com.obdero.fitnessapp.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.design.SecondaryButton
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.fitBackground
import com.obdero.fitnessapp.ui.theme.fitSuccess
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary

/**
 * Restores the user's backup. When it finishes, [onFinished] is called; when it fails, the user
 * can retry or continue without it.
 */
@Composable
fun RestoreScreen(viewModel: RestoreViewModel, onFinished: () -> Unit) {
    // Each emission recomposes the screen, and every branch below reads this one value.
    val state by viewModel.state.collectAsState()

    // Keyed on state, so the effect restarts only when the state changes and does not call
    // onFinished again on recompositions that keep DONE.
    LaunchedEffect(state) {
        if (state == RestoreState.DONE) onFinished()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(fitBackground)
            .padding(FitSpacing.xxxl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // RESTORING and DONE share the download icon; the null description keeps it out of
        // screen-reader output, leaving the heading to carry the meaning.
        Icon(
            imageVector = if (state == RestoreState.FAILED) Icons.Outlined.CloudOff
            else Icons.Outlined.CloudDownload,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = fitSuccess,
        )
        Spacer(Modifier.height(FitSpacing.xl))
        Text(
            if (state == RestoreState.FAILED) "Couldn't reach your backup" else "Restoring your data",
            color = fitTextPrimary, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(FitSpacing.s))
        Text(
            when (state) {
                // Only FAILED gets the offline message; else covers both RESTORING and DONE.
                RestoreState.FAILED ->
                    "You can keep using TheODU now. Your sessions, goals and history will appear once you're online."
                else -> "Bringing back your sessions, goals and history."
            },
            color = fitTextSecondary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(28.dp))
        // On failure, two actions replace the spinner; retry passes no callback, so completion
        // still arrives through the DONE effect above.
        if (state == RestoreState.FAILED) {
            PrimaryButton("Try again", onClick = viewModel::restore)
            Spacer(Modifier.height(10.dp))
            // onFinished goes into the view model instead of being called here, so leaving without
            // the backup runs through continueWithoutIt first.
            SecondaryButton("Continue without it", onClick = { viewModel.continueWithoutIt(onFinished) })
        } else {
            CircularProgressIndicator(color = fitSuccess)
        }
    }
}
