/*
 * BigFlame turns streak state into a flame level, and StreakPill wraps it with the day count in a
 * tappable pill. Two Animatables drive the pill's scale and a ring around the flame; the tap
 * helpers and a once-a-day effect animate them, with FillPlayed recording by epoch day whether
 * today's pulse has played.
 */
package com.obdero.fitnessapp.ui.streak

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.streak.StreakUi
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitSurface
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.units.Units
import java.time.LocalDate
import kotlinx.coroutines.launch

/** The streak's flame: full colour once today is done, half lit while a streak runs, grey without one. */
@Composable
fun BigFlame(ui: StreakUi, size: Dp) {
    // Today done gives 1, a running streak without today 0.5, no streak 0.
    FlameIcon(level = if (ui.todayDone) 1f else if (ui.streak > 0) 0.5f else 0f, modifier = Modifier.size(size))
}

/**
 * The home header's streak pill: flame and day count. A tap pulses it, bursts a ring from the
 * flame and calls [onClick]; the day today is first done it pulses once (kept in [FillPlayed]).
 */
@Composable
fun StreakPill(ui: StreakUi, onClick: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both rest at 1: scale 1 is normal size, and a burst value of 1 draws no ring.
    val pulse = remember { Animatable(1f) }
    val burst = remember { Animatable(1f) }
    LaunchedEffect(ui.todayDone) {
        val today = LocalDate.now().toEpochDay()
        // The day is marked before pulsing, so a pulse cut short by leaving composition still
        // counts and doesn't replay that day.
        if (ui.todayDone && FillPlayed.day(context) != today) {
            FillPlayed.mark(context, today)
            pillPulse(pulse)
        }
    }
    Row(
        modifier = Modifier
            .scale(pulse.value)
            .clip(CircleShape)
            .background(fitSurface)
            .clickable {
                // Launched separately so ring and pulse run together, and onClick runs at once
                // without waiting for either.
                scope.launch { tapBurst(burst) }
                scope.launch { tapPulse(pulse, ui) }
                onClick()
            }
            .clearAndSetSemantics { contentDescription = ui.contentDescription; role = Role.Button }
            .padding(horizontal = FitSpacing.M, vertical = FitSpacing.S),
        horizontalArrangement = Arrangement.spacedBy(FitSpacing.Xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(contentAlignment = Alignment.Center) {
            BigFlame(ui, size = 20.dp)
            // The burst ring grows out of the flame and fades as it goes.
            if (burst.value < 1f) {
                Canvas(Modifier.matchParentSize()) {
                    // At burst 0 the ring's radius is half the box's smaller side and fully
                    // opaque; at 0.5 it is 0.75 of that side at half alpha.
                    drawCircle(
                        color = FlameColors.ember.copy(alpha = 1f - burst.value),
                        radius = size.minDimension / 2 * (1f + burst.value),
                        style = Stroke(width = 2.dp.toPx()),
                    )
                }
            }
        }
        Text(Units.count(ui.streak), style = FitType.label, color = fitTextPrimary)
    }
}
