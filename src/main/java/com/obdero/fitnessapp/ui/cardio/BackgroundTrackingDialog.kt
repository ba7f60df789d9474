/*
 * Shows a scrollable alert dialog that checks up to three background-tracking settings and says
 * which are still missing. Each step's state lives in a remembered boolean, read once from
 * BackgroundTracking when the dialog is first composed. The notification and battery flags are
 * read again on every resume. The third flag changes only through the checkbox row here, which
 * writes it back with setOemConfirmed. The three flags combine into ready, which gates the Start
 * button when onStart is given; otherwise a single Done button closes the dialog.
 */
package com.obdero.fitnessapp.ui.cardio

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.obdero.fitnessapp.notifications.NotificationPermission
import com.obdero.fitnessapp.service.BackgroundTracking
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitSuccess
import com.obdero.fitnessapp.ui.theme.FitTextPrimary
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.ui.theme.FitType

/**
 * Walks the user through the three things that let long outdoor sessions
 * survive the screen locking. Shown as a gate before starting (onStart given)
 * or as a plain checklist (onStart null).
 */
@Composable
fun BackgroundTrackingDialog(onDismiss: () -> Unit, onStart: (() -> Unit)? = null) {
    val context = LocalContext.current

    // remember keeps these values across recompositions, so each BackgroundTracking read in these
    // initialisers runs only on first composition. After that, the resume effect, the permission
    // callback or the checkbox row update the flags.
    var notifications by remember { mutableStateOf(BackgroundTracking.notificationsAllowed(context)) }
    var unrestricted by remember { mutableStateOf(BackgroundTracking.isUnrestricted(context)) }
    // Unlike the other two flags, this one is not re-read on resume. Within this dialog it changes
    // only when the user toggles the checkbox row.
    var oemConfirmed by remember { mutableStateOf(BackgroundTracking.oemConfirmed(context)) }

    // Re-read the system settings each time the user returns to the app,
    // e.g. from a settings screen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        notifications = BackgroundTracking.notificationsAllowed(context)
        unrestricted = BackgroundTracking.isUnrestricted(context)
    }

    // The launcher is registered during composition, before any click launches it. Its callback
    // stores the grant result in notifications. On a denial it also opens notification settings,
    // so the Allow button still leads somewhere when the prompt returns false.
    val notificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        notifications = granted
        if (!granted) BackgroundTracking.openNotificationSettings(context)
    }

    // A null result hides the whole third step, including its confirmation checkbox.
    val oemSteps = BackgroundTracking.oemSteps()
    // All three flags must be true. For example, notifications true, unrestricted true and
    // oemConfirmed false give false, so Start stays disabled until the box is ticked.
    val ready = notifications && unrestricted && oemConfirmed

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Run the app in the background") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "Long walks and runs are recorded with the phone locked. Without " +
                        "these, the phone stops TheODU to save battery and the session " +
                        "misses part of your route.",
                    style = FitType.body,
                    color = FitTextPrimary,
                )

                Step(
                    title = "Notifications",
                    done = notifications,
                    doneText = "Allowed",
                    todoText = "The session notification keeps TheODU running.",
                    action = {
                        TextButton(onClick = {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                // markAsked is called before the prompt is launched.
                                NotificationPermission.markAsked(context)
                                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                BackgroundTracking.openNotificationSettings(context)
                            }
                        }) { Text("Allow") }
                    },
                )

                Step(
                    title = "Battery optimisation",
                    done = unrestricted,
                    doneText = "TheODU runs without battery restrictions.",
                    todoText = "Let TheODU run without battery restrictions.",
                    action = {
                        TextButton(onClick = { BackgroundTracking.requestUnrestricted(context) }) {
                            Text("Allow")
                        }
                    },
                )

                if (oemSteps != null) {
                    Step(
                        title = "Background activity",
                        done = oemConfirmed,
                        doneText = "Set to allow background activity.",
                        todoText = oemSteps,
                        action = {
                            Row(verticalAlignment = Alignment.Top) {
                                TextButton(onClick = { BackgroundTracking.openAppSettings(context) }) {
                                    Text("Open app settings")
                                }
                                TextButton(onClick = { BackgroundTracking.openGuide(context) }) {
                                    Text("Full guide")
                                }
                            }
                        },
                    )
                    // The whole row is clickable, so tapping the label also toggles the flag. This
                    // path flips the current value, while the Checkbox's own handler takes the
                    // value it is given. Both paths store the new value in state and pass the same
                    // value to setOemConfirmed, so the saved setting matches what is shown.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                oemConfirmed = !oemConfirmed
                                BackgroundTracking.setOemConfirmed(context, oemConfirmed)
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = oemConfirmed,
                            onCheckedChange = {
                                oemConfirmed = it
                                BackgroundTracking.setOemConfirmed(context, it)
                            },
                            colors = CheckboxDefaults.colors(checkedColor = FitAccent),
                        )
                        Text(
                            "I've allowed background activity",
                            style = FitType.body,
                            color = FitTextPrimary,
                        )
                    }
                }
            }
        },
        confirmButton = {
            if (onStart != null) {
                // enabled follows ready, and the label colour follows it too, so the disabled
                // Start button also looks inactive.
                TextButton(onClick = onStart, enabled = ready) {
                    Text("Start", color = if (ready) FitAccent else FitTextSecondary)
                }
            } else {
                // In checklist mode this button does the same as dismissing, and none of the flags
                // limit it.
                TextButton(onClick = onDismiss) { Text("Done") }
            }
        },
        dismissButton = if (onStart != null) {
            { TextButton(onClick = onDismiss) { Text("Cancel") } }
        } else null,
    )
}

/**
 * Renders one checklist item: a title, then either a green caption prefixed with "Done:" or the
 * to-do text followed by action. action is composed only while done is false, so a step's buttons
 * disappear once its flag turns true, for example after a resume re-read.
 */
@Composable
private fun Step(
    title: String,
    done: Boolean,
    doneText: String,
    todoText: String,
    action: @Composable () -> Unit,
) {
    Column {
        Text(title, style = MaterialTheme.typography.titleSmall, color = FitTextPrimary)
        if (done) {
            Text("Done: $doneText", style = FitType.caption, color = FitSuccess)
        } else {
            Text(todoText, style = FitType.caption, color = FitTextSecondary)
            // action is the caller's button content, such as the single Allow button or the Row
            // with two settings buttons.
            action()
        }
    }
}
