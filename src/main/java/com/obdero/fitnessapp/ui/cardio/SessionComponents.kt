package com.obdero.fitnessapp.ui.cardio

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obdero.fitnessapp.data.ThemeMode
import com.obdero.fitnessapp.ui.components.ProgressRing
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.design.SecondaryButton
import com.obdero.fitnessapp.ui.design.TextLink
import com.obdero.fitnessapp.ui.design.rememberHapticClick
import com.obdero.fitnessapp.ui.design.tileShape
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.FitnessappTheme
import com.obdero.fitnessapp.ui.theme.fitBackground
import com.obdero.fitnessapp.ui.theme.fitBorder
import com.obdero.fitnessapp.ui.theme.fitError
import com.obdero.fitnessapp.ui.theme.fitSurface
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.ui.theme.fitWarning
import com.obdero.fitnessapp.ui.theme.readableOn
import com.obdero.fitnessapp.units.Units

import kotlinx.coroutines.launch

/**
 * Shared pieces of the live cardio screens: the timer, the metric grid, the
 * control row, the lock overlay and the end-of-session summary.
 *
 * Everything here is data-in / event-out: the caller hands down already-formatted
 * values and an elapsed-seconds Int, and gets events back.
 */

// --------------------------------------------------------------- the timer

/**
 * SessionTimer — the live clock readout, on a single line that shrinks its font
 * (down to 24sp) instead of wrapping.
 *
 * When [elapsedBelowSec] is given and differs from [elapsedSec], it is shown
 * underneath as a small "Elapsed …" line.
 */
@Composable
fun SessionTimer(
    elapsedSec: Int,
    modifier: Modifier = Modifier,
    label: String = "Elapsed",
    elapsedBelowSec: Int? = null,
) {
    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        val display = FitType.display
        BasicText(
            text = Units.durationClock(elapsedSec),
            modifier = Modifier.fillMaxWidth().semantics {
                // Screen readers hear the label plus the duration in words instead of the clock
                // digits.
                contentDescription = "$label ${Units.durationWords(elapsedSec)}"
            },
            style = display.copy(color = fitTextPrimary, textAlign = TextAlign.Center),
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(minFontSize = 24.sp, maxFontSize = display.fontSize),
        )
        // The second line appears only when it adds a different value, so the same time is never
        // shown twice.
        if (elapsedBelowSec != null && elapsedBelowSec != elapsedSec) {
            Text(
                text = "Elapsed ${Units.durationClock(elapsedBelowSec)}",
                style = FitType.caption,
                color = fitTextSecondary,
            )
        }
    }
}

// ------------------------------------------------------ the metric grid

/**
 * SessionMetricGrid — a two-column grid of small metric cards; the cards in a
 * row share the height of the tallest one.
 */
@Composable
fun SessionMetricGrid(metrics: List<SessionStat>, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(FitSpacing.s)) {
        // Rows hold two tiles each. With an odd count the last tile is alone and, at weight 1f,
        // spans the full width. For example, 5 metrics gives rows of 2, 2 and 1. An empty list
        // draws nothing.
        metrics.chunked(2).forEach { row ->
            Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(FitSpacing.s),
            ) {
                row.forEach { m ->
                    SessionTile(m, Modifier.weight(1f).fillMaxHeight())
                }
            }
        }
    }
}

@Composable
private fun SessionTile(
    m: SessionStat,
    modifier: Modifier,
) {
    FitCard(
        modifier,
        contentPadding = PaddingValues(horizontal = FitSpacing.m, vertical = FitSpacing.s + 2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Without an icon, the label starts flush left with no spacer.
            m.icon?.let { icon ->
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = m.tint ?: fitTextSecondary,
                )
                Spacer(Modifier.width(FitSpacing.xs + 2.dp))
            }
            Text(m.label, style = FitType.caption, color = fitTextSecondary)
        }
        Spacer(Modifier.height(2.dp))
        // Single line; a long value shrinks (down to 11sp) instead of wrapping or clipping.
        val style = FitType.number
        BasicText(
            text = m.value,
            style = style.copy(color = fitTextPrimary),
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(minFontSize = 11.sp, maxFontSize = style.fontSize),
        )
        // The spacer is added only with a footnote, so tiles without one carry no trailing gap.
        if (m.footnote != null) {
            Spacer(Modifier.height(2.dp))
            Text(m.footnote, style = FitType.caption, color = fitTextSecondary)
        }
    }
}

// ---------------------------------------------------------- the controls

/**
 * SessionControls — pause/resume, End Session and the lock button. The
 * pause/resume button is highlighted while the session is paused.
 */
@Composable
fun SessionControls(
    paused: Boolean,
    onPauseToggle: () -> Unit,
    onEnd: () -> Unit,
    onLock: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(FitSpacing.m),
        verticalAlignment = Alignment.CenterVertically) {
        // The icon and label show the action a tap will take, not the current state. paused also
        // drives the highlight.
        SquareButton(if (paused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
            if (paused) "Resume" else "Pause", onPauseToggle, paused)
        PrimaryButton("End Session", onEnd, Modifier.weight(1f), icon = Icons.Filled.Stop,
            fillOverride = fitError)
        SquareButton(Icons.Filled.Lock, "Lock screen", onLock)
    }
}

@Composable
private fun SquareButton(icon: ImageVector, label: String, onClick: () -> Unit, highlight: Boolean = false) {
    val hap = rememberHapticClick()
    // highlight = warning fill and edge, with a contrast-safe icon tint on top
    val warning = fitWarning
    Box(
        Modifier.size(56.dp).clip(tileShape).background(if (highlight) warning else fitSurface)
            .border(1.dp, if (highlight) warning else fitBorder, tileShape)
            .clickable(onClickLabel = label, role = Role.Button, onClick = hap(onClick))
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, modifier = Modifier.size(26.dp),
            tint = if (highlight) readableOn(warning) else fitTextPrimary)
    }
}

// ------------------------------------------------------ the lock overlay

/** How long the lock control must be held to unlock. */
private const val UNLOCK_HOLD_MS = 1000

/**
 * SessionLockOverlay — a translucent layer over the live session that swallows
 * touches and Back. Holding the lock control fills the ring around it and
 * unlocks once full; releasing early resets it. Accessibility services get a
 * direct "Unlock" action instead.
 */
@Composable
fun SessionLockOverlay(onUnlock: () -> Unit) {
    // A locked session ignores Back.
    BackHandler { }

    // Hold progress, 0f to 1f. It is kept across recompositions so the ring does not restart while
    // held.
    val hold = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    Box(
        Modifier.fillMaxSize().background(fitBackground.copy(alpha = 0.55f))
            .pointerInput(Unit) {
                // Swallow every touch so nothing reaches the session underneath.
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent().changes.forEach { it.consume() }
                    }
                }
            },
        contentAlignment = Alignment.BottomCenter,
    ) {
        Row(
            Modifier.fillMaxWidth().background(fitBackground)
                .padding(horizontal = FitSpacing.screenSide, vertical = FitSpacing.l),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Screen locked", style = FitType.h3, color = fitTextPrimary)
                Text("Hold the lock to unlock", style = FitType.caption, color = fitTextSecondary)
            }
            Spacer(Modifier.width(FitSpacing.m))
            // The ring draws hold.value as it stands, and hold is itself the animation.
            ProgressRing(
                progress = hold.value,
                color = fitWarning,
                modifier = Modifier.size(64.dp).clip(CircleShape).background(fitSurface)
                    .semantics {
                        contentDescription = "Screen locked. Hold to unlock."
                        // Holding is not usable with accessibility services, so this action
                        // unlocks at once. Returning true reports it as handled.
                        customActions = listOf(
                            CustomAccessibilityAction("Unlock") {
                                onUnlock()
                                true
                            },
                        )
                    }
                    .pointerInput(Unit) {
                        // The press runs in the composition scope, not the gesture scope, so the
                        // fill animation and tryAwaitRelease run side by side. Holding for
                        // UNLOCK_HOLD_MS (1000 ms) lets animateTo finish and then calls onUnlock.
                        // An early release cancels the fill before onUnlock is reached.
                        detectTapGestures(
                            onPress = {
                                val fill = scope.launch {
                                    hold.animateTo(1f, tween(UNLOCK_HOLD_MS, easing = LinearEasing))
                                    onUnlock()
                                }
                                tryAwaitRelease()
                                // Released before the ring filled: stop and reset.
                                if (fill.isActive) {
                                    fill.cancel()
                                    // This reset uses the default spring rather than a linear
                                    // tween, so an early release snaps the ring back quickly.
                                    scope.launch { hold.animateTo(0f) }
                                }
                            },
                        )
                    },
                trackColor = fitBorder,
                strokeWidth = 4.dp,
                animateIn = false,
            ) {
                Icon(Icons.Filled.Lock, null, modifier = Modifier.size(24.dp),
                    tint = fitWarning)
            }
        }
    }
}

// ------------------------------------------------------ the summary screen

/**
 * EndSessionSummary — the full-screen confirm after a session: title, a short
 * note (a different one for [shortSession]), the timer, the metric grid, then
 * Save / Keep going / Discard. Back means Keep going.
 */
@Composable
fun EndSessionSummary(
    title: String,
    elapsedSec: Int,
    metrics: List<SessionStat>,
    shortSession: Boolean,
    onSave: () -> Unit,
    onKeepGoing: () -> Unit,
    onDiscard: () -> Unit,
) {
    // Back acts exactly like the Keep going button.
    BackHandler(onBack = onKeepGoing)
    Box(
        Modifier.fillMaxSize().background(fitBackground)
            .pointerInput(Unit) {
                // Swallow every touch so nothing reaches the session underneath.
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent().changes.forEach { it.consume() }
                    }
                }
            },
    ) {
        // verticalScroll comes before padding, so the padding scrolls with the content. It does
        // not inset the viewport.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = FitSpacing.screenSide,
            vertical = FitSpacing.xl), verticalArrangement = Arrangement.spacedBy(FitSpacing.m)) {
            Text(title, style = FitType.h1, color = fitTextPrimary)
            // shortSession only changes the note. All three actions stay available either way.
            Text(
                if (shortSession) "This one was very short. Save it anyway, or discard it?"
                else "Here's your session. Save it to your history and today's goals.",
                style = FitType.body,
                color = fitTextSecondary,
            )
            // This adds to the Column's spacedBy(m) gap rather than replacing it.
            Spacer(Modifier.heightIn(min = FitSpacing.s))
            SessionTimer(elapsedSec)
            SessionMetricGrid(metrics)
            Spacer(Modifier.heightIn(min = FitSpacing.s))
            PrimaryButton("Save session", onSave)
            SecondaryButton("Keep going", onKeepGoing, Modifier.fillMaxWidth())
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                TextLink("Discard session", onDiscard, color = fitError)
            }
        }
    }
}

// ------------------------------------------------------------- previews

@Preview(name = "Run · light", showBackground = true, backgroundColor = 0xFFE9EDF3, widthDp = 390)
@Composable private fun RunScreenLightPreview() { RunScreenPreview(ThemeMode.LIGHT) }

@Preview(name = "Run · dark", showBackground = true, backgroundColor = 0xFF05070B, widthDp = 390)
@Composable private fun RunScreenDarkPreview() { RunScreenPreview(ThemeMode.DARK) }

/**
 * The idle pre-session state composed from this file's own pieces behind the
 * real theme.
 */
@Composable
private fun RunScreenPreview(mode: ThemeMode) {
    // The previews wrap content in the real theme so the theme colours and type resolve as they do
    // in the app.
    FitnessappTheme(mode) {
        Column(Modifier.padding(FitSpacing.screenSide), verticalArrangement = Arrangement.spacedBy(FitSpacing.l)) {
            SessionTimer(elapsedSec = 0)
            SessionControls(paused = false, onPauseToggle = {}, onEnd = {}, onLock = {})
        }
    }
}
