package com.obdero.fitnessapp.ui.achievements

import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obdero.fitnessapp.achievement.AchievementCatalog
import com.obdero.fitnessapp.achievement.AchievementRarity
import com.obdero.fitnessapp.data.Achievement
import com.obdero.fitnessapp.ui.design.FitDates
import com.obdero.fitnessapp.ui.design.FitProgressBar
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.design.SecondaryButton
import com.obdero.fitnessapp.ui.theme.FitShapes
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitBorder
import com.obdero.fitnessapp.ui.theme.fitSuccess
import com.obdero.fitnessapp.ui.theme.fitSurface
import com.obdero.fitnessapp.ui.theme.fitSurfaceElevated
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.ui.theme.fitWarning
import kotlin.math.sin
import kotlin.random.Random

// Auto-dismiss window of the banner, in milliseconds.
const val BANNER_MS = 4000

/** True when the system has animations disabled (accessibility). */
@Composable
private fun animationsOff(): Boolean {
    val context = LocalContext.current
    // Read once per composition, with no key, so a settings change while this is shown is not
    // picked up. If the setting is missing it reads as 1f. Only exactly 0 counts as off, not a
    // reduced scale.
    return remember {
        Settings.Global.getFloat(
            context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
        ) == 0f
    }
}

/**
 * The celebration dialog for an unlocked achievement. Has larger, more celebratory motion than the
 * restrained [AchievementBanner]: a scale-in, a short confetti pass, and a haptic. All motion
 * collapses to static when system animations are off.
 */
@Composable
fun AchievementCelebrationDialog(
    achievement: Achievement,
    /** Called by the "View Achievement" button. */
    onView: () -> Unit,
    /** Dismisses the celebration. */
    onClose: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    val noAnim = animationsOff()
    // With animations off, both start at their final value, so nothing moves and the confetti is
    // never drawn.
    val appear = remember { Animatable(if (noAnim) 1f else 0.85f) }
    val burst = remember { Animatable(if (noAnim) 1f else 0f) }

    LaunchedEffect(achievement.id) {
        // The haptic fires even when animations are off, and again whenever the achievement id
        // changes.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        if (noAnim) return@LaunchedEffect
        appear.animateTo(1f, spring(dampingRatio = 0.5f))
    }
    // One confetti pass, then leave the badge clean. Reduced-motion skips it entirely.
    LaunchedEffect(achievement.id) {
        if (!noAnim) burst.animateTo(1f, tween(1800, easing = LinearEasing))
    }

    val rarity = AchievementRarity.of(achievement.id)
    // Platform default width is off so the card can span the screen, less the outer padding below.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().padding(FitSpacing.xxl), contentAlignment = Alignment.Center) {
            // graphicsLayer scales only the drawing, so the card grows from 0.85 without re-laying
            // out its content.
            Column(
                modifier = Modifier
                    .graphicsLayer { scaleX = appear.value; scaleY = appear.value }
                    .fillMaxWidth()
                    .clip(FitShapes.large)
                    .background(fitSurface)
                    .border(1.dp, Color(rarity.rimArgb).copy(alpha = 0.5f), FitShapes.large)
                    .padding(FitSpacing.xxl),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The hero, with confetti sweeping over/around it once.
                Box(Modifier.fillMaxWidth().height(170.dp), contentAlignment = Alignment.Center) {
                    // Dropped once the pass reaches 1, so no invisible Canvas is left behind the
                    // badge.
                    if (burst.value < 1f) Confetti(progress = burst.value, modifier = Modifier.fillMaxSize())
                    AchievementBadge(achievementId = achievement.id, unlocked = true, size = 150.dp, glow = true)
                }

                Spacer(Modifier.height(FitSpacing.s))
                Text("Achievement Unlocked!", color = fitWarning, style = FitType.label)
                Spacer(Modifier.height(FitSpacing.xs))
                Text(
                    achievement.title,
                    color = fitTextPrimary,
                    style = FitType.h2,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(FitSpacing.xs))
                Text(
                    achievement.description,
                    color = fitTextSecondary,
                    style = FitType.body,
                    textAlign = TextAlign.Center,
                )

                Spacer(Modifier.height(FitSpacing.l))
                // Quiet fact block: the XP plus a few light details.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(FitShapes.medium)
                        .background(fitSurfaceElevated)
                        .padding(FitSpacing.m),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("+${rarity.xp} XP", color = fitSuccess, style = FitType.h2, modifier = Modifier.align(Alignment.CenterHorizontally))
                    Spacer(Modifier.height(FitSpacing.s))
                    HorizontalDivider(color = fitBorder)
                    Spacer(Modifier.height(FitSpacing.s))
                    Fact("Type", AchievementCatalog.type(achievement.id).label)
                    Fact("Rarity", rarity.label)
                    // The Unlocked row is left out when there is no unlock date.
                    achievement.dateUnlocked?.let { Fact("Unlocked", FitDates.long(it)) }
                }

                Spacer(Modifier.height(FitSpacing.l))
                PrimaryButton(text = "View Achievement", onClick = onView)
                Spacer(Modifier.height(FitSpacing.s))
                SecondaryButton(text = "Close", onClick = onClose, modifier = Modifier.fillMaxWidth(), color = fitTextSecondary)
            }
        }
    }
}

@Composable
private fun Fact(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The weighted label pushes the value to the row's right edge.
        Text(label, modifier = Modifier.weight(1f), color = fitTextSecondary, style = FitType.caption)
        Text(value, color = fitTextPrimary, style = FitType.caption)
    }
}

/**
 * A short confetti pass: 36 small rectangles fall with a slight horizontal sway and fade out over
 * [progress] 0→1. The caller drops it once [progress] completes.
 */
@Composable
fun Confetti(progress: Float, modifier: Modifier = Modifier) {
    // Colours repeat by piece index, every fifth piece.
    val colors = listOf(fitWarning, fitAccent, fitSuccess, Color(0xFFE85D75), Color(0xFF3B82F6))
    // Fixed per-piece randomness, stable across recompositions (seeded once).
    val pieces = remember {
        // A fixed seed gives the same confetti pattern on every unlock.
        val r = Random(7)
        // The start delay lies in [0, 0.3), so every piece has at least 70% of the run to fall.
        List(36) { Triple(r.nextFloat(), r.nextFloat() * 0.3f, r.nextFloat()) } // x, start delay, sway phase
    }
    Canvas(modifier) {
        // The fade follows overall progress, not each piece's own, so every piece reaches alpha 0
        // together at progress 1, even late starters.
        val fade = (1f - progress).coerceIn(0f, 1f)
        pieces.forEachIndexed { i, (x0, delay, spin) ->
            val local = ((progress - delay) / (1f - delay)).coerceIn(0f, 1f)
            if (local <= 0f) return@forEachIndexed
            // Sways up to ±10dp around its fixed x. The per-piece phase keeps the pieces from
            // swinging in step.
            val x = x0 * size.width + sin(local * 6f + spin * 6f) * 10.dp.toPx()
            // Runs from -0.1 × height at local 0 to 1.0 × height at local 1, so each piece enters
            // from just above the top edge.
            val y = (local * 1.1f - 0.1f) * size.height
            drawRect(
                color = colors[i % colors.size].copy(alpha = fade),
                topLeft = Offset(x, y),
                size = Size(6.dp.toPx(), 10.dp.toPx()),
            )
        }
    }
}

/**
 * The restrained in-app banner — a small pill that slides down from the top when an achievement
 * unlocks. Tapping it calls [onOpen]; it dismisses itself after [BANNER_MS] and can also be
 * dismissed by hand. Further unlocks are summarised with a "+N more" suffix.
 */
@Composable
fun AchievementBanner(
    achievement: Achievement?,
    /** Number of further unlocks, shown as "+N more" (0 for none). */
    more: Int,
    onOpen: (Achievement) -> Unit,
    onDismiss: (Achievement) -> Unit,
) {
    // Keep the last non-null achievement around so the banner can animate out its content.
    var shown by remember { mutableStateOf<Achievement?>(null) }
    // Never cleared back to null, so the exit animation still has the last achievement to draw.
    LaunchedEffect(achievement) { if (achievement != null) shown = achievement }

    AnimatedVisibility(
        visible = achievement != null,
        modifier = Modifier.fillMaxWidth(),
        enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut(),
    ) {
        // The effect that fills shown runs after composition, so the first visible frame can still
        // see null; skip drawing until it is set.
        val a = shown ?: return@AnimatedVisibility
        // Keyed on the id, so a different achievement restarts the countdown from full.
        val ring = remember(a.id) { Animatable(1f) }
        // Drain the auto-dismiss countdown ring over BANNER_MS, then dismiss.
        LaunchedEffect(a.id) {
            ring.animateTo(0f, tween(durationMillis = BANNER_MS, easing = LinearEasing))
            onDismiss(a)
        }
        // A long press dismisses, and a tap opens the celebration. Both are handled by one
        // modifier, and each acts on the achievement currently shown.
        Column(
            modifier = Modifier
                .statusBarsPadding()
                .padding(horizontal = FitSpacing.m, vertical = FitSpacing.s)
                .fillMaxWidth()
                .clip(FitShapes.large)
                .background(fitSurface)
                .border(1.dp, fitBorder, FitShapes.large)
                .combinedClickable(
                    role = Role.Button,
                    onClickLabel = "Open celebration",
                    onLongClick = { onDismiss(a) },
                    onClick = { onOpen(a) },
                )
                .semantics { contentDescription = "Achievement unlocked: ${a.title}" },
            horizontalAlignment = Alignment.Start,
        ) {
            Row(Modifier.padding(FitSpacing.m), verticalAlignment = Alignment.CenterVertically) {
                AchievementBadge(achievementId = a.id, unlocked = true, size = 44.dp)
                Spacer(Modifier.width(FitSpacing.m))
                Column(Modifier.weight(1f)) {
                    Text("Achievement Unlocked!", color = fitTextSecondary, style = FitType.caption)
                    Text(a.title, color = fitTextPrimary, style = FitType.h3, maxLines = 2)
                }
                Column(Modifier, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.End) {
                    Text("+${AchievementRarity.xp(a.id)} XP", color = fitSuccess, style = FitType.label)
                    // Nothing is shown for zero or negative counts.
                    if (more > 0) Text("+${more} more", color = fitTextSecondary, style = FitType.caption)
                }
            }
            // The auto-dismiss countdown ring along the bottom of the pill.
            FitProgressBar(progress = ring.value, color = fitSuccess, height = 3.dp, trackColor = Color.Transparent)
        }
    }
}
