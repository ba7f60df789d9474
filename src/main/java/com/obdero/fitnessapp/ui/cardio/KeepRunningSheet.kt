/*
 * Compose UI for sessions the system cut short in the background: a warning card and a modal
 * bottom sheet of steps to keep the app running. The card only reports the tap through
 * onKeepRunning and never opens the sheet itself. The caller decides when KeepRunningSheet is
 * shown and must remove it when onDismiss fires. The sheet takes its numbered steps from
 * BackgroundTracking.keepRunningSteps and sends the guide and settings taps back to
 * BackgroundTracking with the current context.
 */
package com.obdero.fitnessapp.ui.cardio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.service.BackgroundTracking
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitBackground
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.ui.theme.fitWarning

/** Text shown by [ClosedBySystemNotice]. */
internal const val CLOSED_BY_SYSTEM_MESSAGE =
    "Your phone closed TheODU in the background during this session"

/**
 * Shown when the system closed the app in the background during a session. It points the user
 * to the keep-running guide.
 */
@Composable
fun ClosedBySystemNotice(onKeepRunning: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain and fillMaxWidth is added after it, so the
    // card always spans the available width.
    FitCard(modifier = modifier.fillMaxWidth(), accent = fitWarning) {
        Text(
            CLOSED_BY_SYSTEM_MESSAGE,
            color = fitTextPrimary,
            style = FitType.body,
        )
        // Zero content padding lines the button label up with the message's left edge instead of
        // indenting it by the default TextButton padding.
        TextButton(onClick = onKeepRunning, contentPadding = PaddingValues(0.dp)) {
            Text("See how to keep it running unlimited")
        }
    }
}

/**
 * How to keep the session running: in-app steps that stop the phone closing the app in the
 * background, with the full guide and the app settings one tap away.
 */
@Composable
fun KeepRunningSheet(onDismiss: () -> Unit) {
    // The context is read here during composition because the click lambdas below run outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // If the list is empty, no numbered rows appear, but the title, intro and both buttons still
    // show.
    val steps = BackgroundTracking.keepRunningSteps()

    // The sheet opens at full height rather than partly expanded, and any overflow is handled by
    // the scrolling column inside it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = fitBackground,
    ) {
        // Padding comes after verticalScroll, so the margins belong to the scrolled content, and
        // navigationBarsPadding keeps the last button clear of the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = FitSpacing.screenSide)
                .padding(bottom = FitSpacing.l)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(FitSpacing.m),
        ) {
            // Marking the title as a heading lets screen readers jump straight to it.
            Text(
                "Keep TheODU running",
                style = FitType.h2,
                color = fitTextPrimary,
                modifier = Modifier.semantics { heading() },
            )
            Text(
                "Some phones close apps in the background to save battery, even while they " +
                    "record. These settings stop that on this phone:",
                style = FitType.body,
                color = fitTextSecondary,
            )
            steps.forEachIndexed { index, step ->
                Row(horizontalArrangement = Arrangement.spacedBy(FitSpacing.s)) {
                    // The labels are 1-based, so index 0 shows as "1.", and the minimum width
                    // keeps short labels from pulling their step text further left than the
                    // others.
                    Text(
                        "${index + 1}.",
                        style = FitType.body,
                        color = fitTextPrimary,
                        modifier = Modifier.widthIn(min = 24.dp),
                    )
                    Text(step, style = FitType.body, color = fitTextPrimary)
                }
            }
            TextButton(onClick = { BackgroundTracking.openGuide(context) }) {
                Text("Full guide: Health Connect, older phones, and restoring your counts")
            }
            PrimaryButton(
                text = "Open TheODU's settings",
                onClick = { BackgroundTracking.openAppSettings(context) },
            )
        }
    }
}
