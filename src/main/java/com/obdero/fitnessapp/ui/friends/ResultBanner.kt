/*
 * Shows a dismissible banner for a friend result that slides and fades in from the top while
 * result is non-null, and closes itself after a fixed delay. Tapping the card calls onOpen. The
 * close button and the timer both call onDismiss, so the caller must clear result to hide the
 * banner. When the user won and rememberAnimationsOff() returns false, a one-shot falling confetti
 * overlay is drawn over the card.
 */
package com.obdero.fitnessapp.ui.friends

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.data.FriendResultEntity
import com.obdero.fitnessapp.levels.rememberAnimationsOff
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.streak.FlameColors
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import kotlinx.coroutines.delay
import kotlin.random.Random

@Composable
fun ResultBanner(
    result: FriendResultEntity?,
    text: String,
    onOpen: () -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on periodId, so a result for a new period restarts the ten-second timer. When result
    // becomes null the effect restarts but does nothing.
    LaunchedEffect(result?.periodId) { if (result != null) { delay(SHOWN_MS); onDismiss() } }
    AnimatedVisibility(
        visible = result != null, modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = FitSpacing.screenSide, vertical = FitSpacing.s),
        enter = slideInVertically { -it } + fadeIn(), exit = slideOutVertically { -it } + fadeOut()
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            // A polite live region makes accessibility services announce the text without
            // interrupting current speech.
            FitCard(modifier = Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite }, onClick = onOpen) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text, style = FitType.body, color = fitTextPrimary, modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(FitSpacing.s))
                    IconButton(onDismiss) { Icon(Icons.Filled.Close, "Dismiss") }
                }
            }
            // matchParentSize makes the confetti cover the card's bounds without changing the
            // Box's measured size.
            if (result != null && result.iWon && !rememberAnimationsOff()) Confetti(Modifier.matchParentSize())
        }
    }
}

@Composable
private fun Confetti(modifier: Modifier) {
    val progress = remember { Animatable(0f) }
    // Keyed on Unit, so the confetti animation runs only once for each time Confetti enters
    // composition.
    LaunchedEffect(Unit) { progress.animateTo(1f, tween(CONFETTI_MS, easing = LinearEasing)) }
    // Each bit gets x in [0,1), start y in [0,0.4), drift in [-1,1) and a colorIndex from 0 to 4,
    // one for each entry in colors.
    val bits = remember { List(28) { Bit(Random.nextFloat(), Random.nextFloat() * 0.4f, (Random.nextFloat() * 2f - 1f), Random.nextInt(5)) } }
    val colors = listOf(FlameColors.gold, Gold, PaleGold, DeepGold, FlameColors.gold)
    Canvas(modifier) {
        val p = progress.value
        // Once the animation finishes, nothing more is drawn.
        if (p >= 1f) return@Canvas
        bits.forEach { b ->
            val x = size.width * (b.x + b.drift * 0.15f * p)
            // For example, a bit with y = 0.1 starts at -0.2 of the height, above the card, and
            // ends at 1.0 when p reaches 1.
            val y = size.height * (b.y + p * 1.2f) - size.height * 0.3f
            drawRect(colors[b.colorIndex].copy(alpha = 1f - p), Offset(x, y), Size(6.dp.toPx(), 3.dp.toPx()))
        }
    }
}

private val Gold = Color(0xFFD4A017); private val PaleGold = Color(0xFFFFE08A); private val DeepGold = Color(0xFFB8860B)
/**
 * At 1.2 seconds, the confetti ends well before the ten-second banner timeout.
 */
private const val CONFETTI_MS = 1200
private const val SHOWN_MS = 10_000L
