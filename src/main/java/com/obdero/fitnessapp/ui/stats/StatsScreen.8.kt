package com.obdero.fitnessapp.ui.stats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.obdero.fitnessapp.stats.DetailSession
import com.obdero.fitnessapp.stats.PeriodDetail
import com.obdero.fitnessapp.ui.cardio.sessionDistanceLine
import com.obdero.fitnessapp.ui.design.ActivityNames
import com.obdero.fitnessapp.ui.design.FitDates
import com.obdero.fitnessapp.ui.design.ListRow
import com.obdero.fitnessapp.ui.design.TextLink
import com.obdero.fitnessapp.ui.home.activityIcon
import com.obdero.fitnessapp.ui.home.activityTint
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.Units

// Body of the detail card: a period's stats and, for a single day, its sessions.
@Composable
private fun ColumnScope.DetailCardContent(
    detail: PeriodDetail,
    units: UnitSystem,
    onViewDays: (PeriodDetail) -> Unit,
    onSessionClick: (String, DetailSession) -> Unit,
) {
    // Months show "Month Year"; days show the short date, prefixed with
    // "Today" or "Yesterday" when it applies.
    val label = when {
        detail.isMonth -> FitDates.monthYear(detail.start)
        else -> FitDates.relativeDay(detail.start).let { rel ->
            if (rel == "Today" || rel == "Yesterday") {
                "$rel · ${FitDates.dayShort(detail.start)}"
            } else {
                FitDates.dayShort(detail.start)
            }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            style = FitType.h3,
            color = fitTextPrimary,
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
        )
        if (detail.isMonth) {
            TextLink(
                text = "View days",
                onClick = remember(onViewDays, detail) { { onViewDays(detail) } },
            )
        }
    }
    Spacer(Modifier.height(FitSpacing.m))

    if (detail.isEmpty) {
        Text(text = "No activity", style = FitType.body, color = fitTextSecondary)
        // An empty period stops here, so neither the stats grid nor the session list is drawn, but
        // a month still keeps its "View days" link above.
        return
    }

    val fields: List<Pair<String, String>> = listOf(
        "Steps" to Units.count(detail.steps),
        "Distance" to Units.distance(detail.distanceMeters, units),
        "Calories" to "${Units.calories(detail.calories)} kcal",
        "Active time" to Units.durationWords(detail.activeSec),
        "Water" to "${Units.count(detail.waterMl)} ml",
        "Sessions" to Units.count(detail.sessions.size),
    )
    // Six fields chunked by two give three rows of two cells. With an odd count, the last cell
    // would be alone in its row and its weight would stretch it across the full width.
    fields.chunked(2).forEach { row ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = FitSpacing.xs),
        ) {
            row.forEach { (statLabel, value) ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .semantics(mergeDescendants = true) {},
                ) {
                    Text(statLabel, style = FitType.caption, color = fitTextSecondary)
                    Text(value, style = FitType.h3, color = fitTextPrimary)
                }
            }
        }
    }

    // Month details show just the session count in the grid and never list sessions.
    if (!detail.isMonth && detail.sessions.isNotEmpty()) {
        // This gap adds to the per-session spacer, so the first row sits further from the grid.
        Spacer(Modifier.height(FitSpacing.s))
        detail.sessions.forEach { session ->
            Spacer(Modifier.height(FitSpacing.s))
            val supporting = when {
                // Workouts are matched before distance, so a workout always shows its set count
                // even when it has a distance.
                session.type == "workout" ->
                    "${ActivityNames.of("workout")} · ${Units.count(session.setCount)} " +
                        "set${if (session.setCount == 1) "" else "s"}"
                session.distanceMeters > 0 -> {
                    // A blank session name falls back to the activity's display name.
                    val title = session.name.ifBlank {
                        ActivityNames.of(session.type, session.activityKind)
                    }
                    "$title · ${sessionDistanceLine(
                        session.type,
                        session.distanceMeters,
                        session.segments,
                        units,
                    )}"
                }
                else -> session.name.ifBlank {
                    ActivityNames.of(session.type, session.activityKind)
                }
            }
            // When the duration is zero, only the start time is shown.
            val meta = if (session.durationSec > 0) {
                "${FitDates.time(session.date)} · " +
                    Units.durationWords(session.durationSec)
            } else {
                FitDates.time(session.date)
            }
            ListRow(
                icon = activityIcon(session.type),
                iconTint = activityTint(session.type),
                title = supporting,
                subtitle = meta,
                onClick = remember(onSessionClick, session) { { onSessionClick(session.type, session) } },
            )
        }
    }
}
