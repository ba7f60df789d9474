package com.obdero.fitnessapp.ui.stats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.obdero.fitnessapp.ui.design.FitDates
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitError
import com.obdero.fitnessapp.ui.theme.fitSuccess
import com.obdero.fitnessapp.ui.theme.fitTextMuted
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.units.UnitSystem
import kotlin.math.abs

@Composable
private fun Headline(state: StatsUiState, units: UnitSystem) {
    // Bottom alignment lines up the change column with the bottom of the value column.
    Row(verticalAlignment = Alignment.Bottom) {
        // The weight gives this column only the width left after the change column, which is why
        // the value above needs to shrink to fit.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            // Shrinks down to 20sp so a long value stays on one line.
            BasicText(
                text = bigValue(state.metric, state.metricTotal, units),
                style = FitType.number.copy(color = fitTextPrimary),
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 20.sp,
                    maxFontSize = FitType.number.fontSize,
                ),
            )
            // A selected month takes precedence over the period's lowercased eyebrow in the
            // caption.
            Text(
                text = unitWord(state.metric, units) + " " +
                    (state.monthShown?.let { "in " + FitDates.monthYear(it) }
                        ?: state.period.eyebrow.lowercase()),
                color = fitTextSecondary,
                style = FitType.caption,
            )
            if (state.metric == ChartMetric.CALORIES) {
                // Estimated value — disclose the accuracy.
                Text(
                    text = "Active calories, estimated from your steps, speed and weight. Phone-based estimates can be off by 20% or more.",
                    modifier = Modifier.padding(top = FitSpacing.xs),
                    color = fitTextMuted,
                    style = FitType.caption,
                )
            }
        }
        // With no change percent, the spacer and this column are both skipped, and the value
        // column takes the full row.
        state.changePercent?.let { pct ->
            Spacer(Modifier.width(FitSpacing.m))
            // Zero counts as up, so no change shows a green up arrow. abs() drops the sign because
            // the arrow already carries it.
            val up = pct >= 0
            // Merge the arrow, percent and label into one announcement.
            Column(
                modifier = Modifier.semantics(mergeDescendants = true) {},
                horizontalAlignment = Alignment.End,
            ) {
                // The arrow shows the direction, so color is never the only cue.
                Text(
                    text = (if (up) "\u2191" else "\u2193") + " ${abs(pct)}%",
                    color = if (up) fitSuccess else fitError,
                    style = FitType.h3,
                )
                // End alignment keeps a label that wraps flush right under the percent.
                Text(
                    text = state.changeLabel,
                    color = fitTextSecondary,
                    style = FitType.caption,
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}
