/*
 * Celebrates moving from level `from` to level `to` in a dialog as wide as its window, driven by
 * three Animatables (card scale, ring sweep, confetti time) that LaunchedEffects keyed on `to` run
 * together. When animations are off, each Animatable starts at its end value and every effect
 * returns early, so the finished state draws at once; only the haptic still fires. The tier name
 * waits for the ring plus a pause when the two levels have different names, and otherwise shows
 * from the start. The rewards line from RewardCatalog decides both the COLLECTED block and the
 * primary button's label.
 */
package com.obdero.fitnessapp.ui.levels

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obdero.fitnessapp.data.ThemeMode
import com.obdero.fitnessapp.levels.rememberAnimationsOff
import com.obdero.fitnessapp.ui.achievements.Confetti
import com.obdero.fitnessapp.ui.design.Avatar
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.design.SecondaryButton
import com.obdero.fitnessapp.ui.theme.FitShapes
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.FitnessappTheme
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitBorder
import com.obdero.fitnessapp.ui.theme.fitSurface
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.xp.LevelCalculator
import com.obdero.fitnessapp.xp.LevelStatus
import com.obdero.fitnessapp.xp.RewardCatalog
import kotlinx.coroutines.delay

// A modal dialog that celebrates a level crossed: the card springs in, a progress ring
// fills and the big "LEVEL {to}" shows; the tier name pops in only when {to} starts a
// new named tier. Anything collected on the way is listed under "COLLECTED".
@Composable
fun LevelUpCelebration(
    status: LevelStatus,
    from: Int,
    to: Int,
    collected: List<Int>,
    name: String,
    photoJpeg: ByteArray?,
    onRewards: () -> Unit,
    onClose: () -> Unit,
) {
    // Read here in composition because the LaunchedEffect bodies below run as coroutines, where
    // CompositionLocals cannot be read.
    val haptic = LocalHapticFeedback.current
    val reduced = rememberAnimationsOff()
    // Starting at 1f when animations are off draws a closed ring on the first frame; otherwise the
    // second effect fills it from 0f.
    val ringProgress = remember { Animatable(if (reduced) 1f else 0f) }
    // The card opens at 85% size and the spring in the first effect brings it to full size.
    val scale = remember { Animatable(if (reduced) 1f else 0.85f) }
    // A 0-to-1 time for the confetti, which is drawn only while below 1, so with animations off it
    // is never drawn.
    val confettiT = remember { Animatable(if (reduced) 1f else 0f) }
    // A new tier name joins the moment only when there IS one this level.
    val newTier = LevelCalculator.levelName(to) != LevelCalculator.levelName(from)
    // Only the case of a new tier with animations on starts false, leaving the name hidden until
    // the ring effect sets it.
    var showName by remember { mutableStateOf(reduced || !newTier) }

    // The haptic comes before the early return, so it fires even with animations off.
    LaunchedEffect(to) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        if (reduced) return@LaunchedEffect
        // A damping ratio below 1 lets the scale overshoot 1f and settle back, so the card bounces
        // once.
        scale.animateTo(1f, spring(dampingRatio = 0.5f))
    }
    // A separate effect lets the ring run alongside the scale spring, while its own steps stay in
    // order: 900 ms fill, 150 ms wait, then the name, so it appears about 1050 ms in.
    LaunchedEffect(to) {
        if (reduced) return@LaunchedEffect
        ringProgress.animateTo(1f, tween(900, easing = FastOutSlowInEasing))
        if (newTier) {
            delay(150) // the name lands a beat after the ring fills.
            showName = true
        }
    }
    // Linear easing keeps confettiT in step with elapsed time, for example 0.5 at 900 ms of the
    // 1800 ms.
    LaunchedEffect(to) { if (!reduced) confettiT.animateTo(1f, tween(1800, easing = LinearEasing)) }
    // A null result means nothing was collected; it hides the COLLECTED block and switches the
    // primary button's label.
    val collectedLine = RewardCatalog.collectedLine(collected)
    // The frame's own level was collected this time → "Now on your avatar";
    // otherwise → "Saved to your Locker".
    val wornNow = status.frame?.let { RewardCatalog.minLevel(it) in collected } == true

    // Back presses and outside taps go to the same onClose as the Close button.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // With the platform default width turned off, this box fills the window and its padding
        // alone sets the margin around the card.
        Box(Modifier.fillMaxSize().padding(FitSpacing.xxl), contentAlignment = Alignment.Center) {
            // The graphicsLayer scale resizes the whole card, border included, around its centre
            // without changing layout, and reading scale.value inside that block redraws the layer
            // without recomposing.
            Column(
                Modifier
                    .graphicsLayer { scaleX = scale.value; scaleY = scale.value }
                    .fillMaxWidth()
                    .clip(FitShapes.large)
                    .background(fitSurface)
                    .border(1.dp, fitAccent.copy(alpha = 0.5f), FitShapes.large)
                    .padding(FitSpacing.xxl),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Confetti, ring and avatar are stacked and centred in this 190 dp box.
                Box(Modifier.fillMaxWidth().height(190.dp), contentAlignment = Alignment.Center) {
                    // Reading confettiT.value here recomposes on every frame of the 1800 ms; once
                    // it reaches 1 the Confetti call is dropped.
                    if (confettiT.value < 1f) Confetti(confettiT.value, Modifier.fillMaxSize())
                    val accent = fitAccent
                    val track = fitBorder
                    Canvas(Modifier.size(186.dp)) {
                        // Both arcs are inset by half the stroke so the stroke stays inside the
                        // canvas: the 186 dp canvas gives a 178 dp circle for an 8 dp stroke.
                        val strokePx = 8.dp.toPx()
                        // A full circle from the top, drawn under the progress arc.
                        drawArc( // track
                            color = track,
                            startAngle = -90f, sweepAngle = 360f, useCenter = false,
                            topLeft = Offset(strokePx / 2, strokePx / 2),
                            size = Size(size.width - strokePx, size.height - strokePx),
                            style = Stroke(strokePx),
                        )
                        // Starting at -90° puts the start at twelve o'clock and sweeps clockwise,
                        // so ringProgress 0.5 gives 180° and ends at six o'clock.
                        drawArc( // progress
                            color = accent,
                            startAngle = -90f, sweepAngle = ringProgress.value * 360f, useCenter = false,
                            topLeft = Offset(strokePx / 2, strokePx / 2),
                            size = Size(size.width - strokePx, size.height - strokePx),
                            style = Stroke(strokePx, cap = StrokeCap.Round),
                        )
                    }
                    // At 112 dp the avatar sits inside the ring.
                    Avatar(
                        name = name,
                        photoJpeg = photoJpeg,
                        size = 112.dp,
                        contentDescription = "You",
                        frame = status.frame,
                    )
                }
                Spacer(Modifier.height(FitSpacing.s))
                // A new tier gets the level number enlarged to 44 sp; otherwise it uses the base
                // tier style.
                Text(
                    "Level $to".uppercase(),
                    style = if (newTier) {
                        FitType.tier.copy(fontSize = 44.sp, lineHeight = 46.sp)
                    } else {
                        FitType.tier
                    },
                    color = fitTextPrimary,
                )
                // When showName is already true at first composition, the label appears without
                // the 300 ms fade and scale-in.
                AnimatedVisibility(
                    visible = showName,
                    enter = fadeIn(tween(300)) + scaleIn(tween(300), initialScale = 0.8f),
                ) {
                    // The sizes mirror the level text: under a 44 sp level the new tier name keeps
                    // the base tier style, while a repeated name drops to 22 sp.
                    Text(
                        LevelCalculator.levelName(to).label.uppercase(),
                        style = if (newTier) FitType.tier else FitType.tier.copy(fontSize = 22.sp, lineHeight = 24.sp),
                        color = fitAccent,
                    )
                }
                // What was collected on the way, if anything.
                if (collectedLine != null) {
                    Spacer(Modifier.height(FitSpacing.m))
                    // Merging descendants makes accessibility services read the heading, rewards
                    // line and destination as one item.
                    Column(
                        Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            "COLLECTED",
                            style = FitType.label.copy(letterSpacing = 1.5.sp),
                            color = fitAccent,
                        )
                        Spacer(Modifier.height(FitSpacing.xs))
                        Text(
                            collectedLine,
                            style = FitType.h3,
                            color = fitTextPrimary,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(FitSpacing.xs))
                        Text(
                            if (wornNow) "Now on your avatar" else "Saved to your Locker",
                            style = FitType.body,
                            color = fitTextSecondary,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                Spacer(Modifier.height(FitSpacing.l))
                // Something collected → "See your Locker"; nothing collected → "Open your Route".
                PrimaryButton(
                    if (collectedLine != null) "See your Locker" else "Open your Route",
                    onRewards,
                )
                Spacer(Modifier.height(FitSpacing.s))
                // Close calls the same onClose as dismissing the dialog.
                SecondaryButton(
                    "Close",
                    onClose,
                    modifier = Modifier.fillMaxWidth(),
                    color = fitTextSecondary,
                )
            }
        }
    }
}

/**
 * The 900 dp preview height leaves room for the centred card with its padding.
 */
@Preview(name = "Level up — light", showBackground = true, backgroundColor = 0xFFF6F7F4, heightDp = 900)
@Composable
private fun LevelUpLightPreview() = LevelUpPreview(ThemeMode.LIGHT)

@Preview(name = "Level up — dark", showBackground = true, backgroundColor = 0xFF08090B, heightDp = 900)
@Composable
private fun LevelUpDarkPreview() = LevelUpPreview(ThemeMode.DARK)

/**
 * Shared body for both previews: a move from level 15 to 16, with XP set 50 above the total for
 * level 16 and four collected levels, so the COLLECTED block and the "See your Locker" label are
 * shown.
 */
@Composable
private fun LevelUpPreview(mode: ThemeMode) {
    // The fully qualified name refers to the same FitnessappTheme that is imported above.
    com.obdero.fitnessapp.ui.theme.FitnessappTheme(themeMode = mode) {
        LevelUpCelebration(
            status = LevelStatus(xp = LevelCalculator.totalXpForLevel(16) + 50),
            from = 15, to = 16,
            collected = listOf(5, 10, 15, 16),
            name = "Mommy", photoJpeg = ByteArray(0),
            onRewards = {}, onClose = {},
        )
    }
}
