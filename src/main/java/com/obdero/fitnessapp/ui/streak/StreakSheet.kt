/*
 * Shows a modal bottom sheet that renders one StreakUi snapshot as streak details, with SaverDots
 * and WeekRow as private helpers. StreakSheet takes its two notices from the snapshot once and
 * reports each shown one through a callback. It then lays out a scrolling column: notice cards,
 * the flame, streak and best counts, the saver shields with refill dots, the week row, today's
 * step progress and a goals button. WeekRow turns each StreakCell into a fill color, an optional
 * hollow ring, an optional icon and a spoken label. Besides the remembered notices and the sheet
 * and scroll state, every value shown is read from StreakUi.
 */
package com.obdero.fitnessapp.ui.streak

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.streak.StreakCell
import com.obdero.fitnessapp.streak.StreakEngine
import com.obdero.fitnessapp.streak.StreakUi
import com.obdero.fitnessapp.tips.FeatureTip
import com.obdero.fitnessapp.tips.FeatureTipAnchor
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitBackground
import com.obdero.fitnessapp.ui.theme.fitBorder
import com.obdero.fitnessapp.ui.theme.fitInfo
import com.obdero.fitnessapp.ui.theme.fitTextMuted
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.units.Units
import java.util.Locale

/**
 * Bottom sheet with the streak details: saver notices, the streak count, the saver reserve,
 * the last seven days and today's step progress.
 */
@Composable
fun StreakSheet(
    ui: StreakUi,
    onDismiss: () -> Unit,
    onSeeGoals: () -> Unit,
    /** Called when the sheet opens with a "a saver was just used" notice. */
    onNoticeShown: () -> Unit,
    /** Called when the sheet opens with a "you just earned a saver" notice. */
    onEarnedShown: () -> Unit = {},
) {
    // Skip the partially expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Both notices are captured once, when the sheet opens.
    val notice = remember { ui.saverNotice }
    // Since remember has no key, a later change to ui.saverEarnedNotice while the sheet stays
    // composed neither shows nor hides the earned card.
    val earned = remember { ui.saverEarnedNotice }
    // Keyed on the captured value, which never changes after first composition, so each callback
    // runs at most once each time the sheet enters composition, and never when its notice is null.
    LaunchedEffect(notice) { if (notice != null) onNoticeShown() }
    LaunchedEffect(earned) { if (earned != null) onEarnedShown() }

    // Dismissal is only reported through onDismiss. This function keeps no shown or hidden flag,
    // so whether StreakSheet stays composed is up to the caller.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = fitBackground,
    ) {
        // verticalScroll comes before the paddings, so the side and bottom padding sits inside the
        // scrolled content and scrolls with it. navigationBarsPadding keeps the last item clear of
        // the navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = FitSpacing.screenSide)
                .padding(bottom = FitSpacing.l)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(FitSpacing.m),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The earned card is placed above the used-saver card, and both can appear at once.
            // The two cards differ only in text style: label here, body for the used-saver notice.
            if (earned != null) {
                FitCard(modifier = Modifier.fillMaxWidth()) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Shield, contentDescription = null, modifier = Modifier.size(20.dp), tint = fitInfo)
                        Spacer(Modifier.width(FitSpacing.s))
                        Text(earned, color = fitTextPrimary, style = FitType.label)
                    }
                }
            }
            if (notice != null) {
                FitCard(modifier = Modifier.fillMaxWidth()) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Shield, contentDescription = null, modifier = Modifier.size(20.dp), tint = fitInfo)
                        Spacer(Modifier.width(FitSpacing.s))
                        Text(notice, color = fitTextPrimary, style = FitType.body)
                    }
                }
            }

            BigFlame(ui, size = 72.dp)

            // Read the streak and best lines as one announcement.
            Column(
                modifier = Modifier.semantics(mergeDescendants = true) {},
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("${Units.count(ui.streak)}-day streak", color = fitTextPrimary, style = FitType.h1)
                // Only this line is pluralized: best = 1 gives "Best: 1 day" and best = 0 gives
                // "Best: 0 days". The streak line always reads "N-day streak".
                Text(
                    "Best: ${Units.count(ui.best)} day${if (ui.best == 1) "" else "s"}",
                    color = fitTextSecondary,
                    style = FitType.body,
                )
            }

            // ---- Streak protectors -----------------------------------------------------
            FitCard(modifier = Modifier.fillMaxWidth()) {
                // clearAndSetSemantics drops the semantics of everything inside, including
                // shields, dots and both text lines, and replaces them with ui.saversDescription.
                // A screen reader only hears that string, so it has to carry whatever the visible
                // lines say.
                Row(
                    modifier = Modifier.clearAndSetSemantics { contentDescription = ui.saversDescription },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(FitSpacing.s),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Three shield icons: filled ones are saves still available, outlined
                        // ones are empty slots.
                        FeatureTipAnchor(FeatureTip.STREAK_SAVER) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // One icon per slot up to MAX_SAVERS, filled while the index is
                                // below saversLeft. With saversLeft = 2, slots 0 and 1 are filled
                                // and the rest outlined. A value at or above MAX_SAVERS fills
                                // every slot, and zero or a negative value fills none.
                                for (i in 0 until StreakEngine.MAX_SAVERS) {
                                    val filled = i < ui.saversLeft
                                    Icon(
                                        imageVector = if (filled) Icons.Filled.Shield else Icons.Outlined.Shield,
                                        contentDescription = null,
                                        modifier = Modifier.size(24.dp),
                                        tint = if (filled) fitInfo else fitTextMuted,
                                    )
                                }
                            }
                        }
                        // A null progressDots leaves out the dots row entirely instead of drawing
                        // unlit dots.
                        ui.progressDots?.let { SaverDots(it) }
                    }

                    Spacer(Modifier.width(FitSpacing.m))
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(ui.saversLine, color = fitTextPrimary, style = FitType.label)
                        Text(ui.nextSaverLine, color = fitTextSecondary, style = FitType.caption)
                    }
                }
            }

            // ---- The last 7 days -------------------------------------------------------
            WeekRow(ui)
            ui.restDayLine?.let {
                Text(it, color = fitTextSecondary, textAlign = TextAlign.Center, style = FitType.caption)
            }
            // This explanation is a fixed string, not read from StreakUi, so it does not follow
            // any per-user rest-day setting.
            Text(
                "Reach your step goal each day to keep your streak. Sundays are optional. Missed a day? A saver covers it automatically.",
                color = fitTextSecondary,
                textAlign = TextAlign.Center,
                style = FitType.caption,
            )

            // ---- Today at a glance -----------------------------------------------------
            FitCard(modifier = Modifier.fillMaxWidth()) {
                // Worked numbers for the bar below: 4500 of 9000 steps gives 0.5. 12000 of 10000
                // shows both counts in the text but caps the bar at 1. A stepGoal of 0 draws an
                // empty bar and skips the division.
                Column(verticalArrangement = Arrangement.spacedBy(FitSpacing.s), horizontalAlignment = Alignment.Start) {
                    Text("Today", color = fitTextSecondary, style = FitType.label)
                    Text(
                        "${Units.count(ui.todaySteps)} / ${Units.count(ui.stepGoal)} steps",
                        color = fitTextPrimary,
                        style = FitType.h3,
                    )
                    // Share of today's step goal, clamped to 0..1; no stop indicator is drawn.
                    LinearProgressIndicator(
                        progress = { if (ui.stepGoal > 0) (ui.todaySteps.toFloat() / ui.stepGoal).coerceIn(0f, 1f) else 0f },
                        modifier = Modifier.fillMaxWidth().height(8.dp),
                        color = FlameColors.bottom,
                        trackColor = fitBorder,
                        drawStopIndicator = {},
                    )
                }
            }

            // The button only calls onSeeGoals and does not close the sheet; closing is left to
            // the caller.
            PrimaryButton(text = "See today's goals", onClick = onSeeGoals)
        }
    }
}

/**
 * Five small dots showing progress toward the next saver: [filled] of them are lit.
 */
@Composable
private fun SaverDots(filled: Int) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One dot per refill day, lit while the index is below filled. filled = 3 lights the first
        // three, a value past SAVER_REFILL_DAYS lights all, and zero or less lights none.
        for (i in 0 until StreakEngine.SAVER_REFILL_DAYS) {
            val on = i < filled
            // clip comes before background, so the fill is painted as a circle rather than a
            // square.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (on) fitInfo else fitBorder),
            )
        }
    }
}

/** The week row: a disc per day colored by state, weekday letter under it. */
@Composable
private fun WeekRow(ui: StreakUi) {
    // SpaceBetween spreads however many entries ui.week holds across the full width. The count is
    // not fixed here.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Days are drawn left to right in ui.week's iteration order. Each entry must give a date
        // with a dayOfWeek and a StreakCell.
        for ((date, cell) in ui.week) {
            // The full weekday name in the device's default locale feeds both the spoken label and
            // the one-letter caption.
            val dayName = date.dayOfWeek.getDisplayName(java.time.format.TextStyle.FULL, Locale.getDefault())
            // Spoken description of each day's state.
            val state = when (cell) {
                // This when is used as a value and has no else branch. Adding a StreakCell
                // constant will stop the build here until it gets a phrase.
                StreakCell.COMPLETED, StreakCell.TODAY_DONE -> "step goal reached"
                StreakCell.SAVED -> "kept by a saver"
                StreakCell.MISSED -> "missed"
                StreakCell.REST -> "rest day"
                StreakCell.TODAY_PENDING -> "today, not done yet"
                StreakCell.TODAY_REST -> "today, rest day"
                StreakCell.NONE -> "no streak"
            }
            // Merging descendants under one contentDescription makes the disc and letter read as a
            // single item, e.g. "Monday, missed".
            Column(
                modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = "$dayName, $state" },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // All three TODAY_ states count as today, whether done, pending or rest.
                val isToday = cell == StreakCell.TODAY_DONE || cell == StreakCell.TODAY_PENDING || cell == StreakCell.TODAY_REST
                // Accent ring marks today.
                val ringMod = if (isToday) Modifier.border(2.dp, fitAccent, CircleShape).padding(3.dp) else Modifier
                // The outer box is 34 dp. For today the 2 dp border is drawn on its edge and the 3
                // dp padding leaves 28 dp, so the 26 dp disc starts at 4 dp, a 2 dp gap inside the
                // ring. Other days center a 30 dp disc in 34 dp.
                Box(modifier = Modifier.size(34.dp).then(ringMod), contentAlignment = Alignment.Center) {
                    // MISSED, NONE, TODAY_PENDING and TODAY_REST fall to the transparent branch.
                    val fill: Color = when (cell) {
                        StreakCell.COMPLETED, StreakCell.TODAY_DONE -> FlameColors.bottom
                        StreakCell.SAVED -> fitInfo
                        StreakCell.REST -> fitBorder
                        else -> Color.Transparent
                    }
                    // Days without a fill get a hollow ring instead, except today's rest day.
                    val showRing = fill == Color.Transparent && cell != StreakCell.TODAY_REST
                    // The hollow ring goes on MISSED, TODAY_PENDING and NONE, drawn muted except
                    // for NONE, which uses the border color. TODAY_REST gets no fill and no ring,
                    // only the bed icon inside the accent ring. The border comes after background,
                    // so it paints over the fill.
                    val ringStroke = if (showRing) Modifier.border(
                        1.5.dp,
                        if (cell == StreakCell.NONE) fitBorder else fitTextMuted,
                        CircleShape,
                    ) else Modifier
                    // Today's disc shrinks to fit inside the accent ring.
                    Box(
                        modifier = Modifier
                            .size(if (isToday) 26.dp else 30.dp)
                            .background(fill, CircleShape)
                            .then(ringStroke),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Saved days show a shield, rest days a bed.
                        when (cell) {
                            // The white shield sits on the info-colored fill that SAVED gets.
                            StreakCell.SAVED -> Icon(
                                imageVector = Icons.Filled.Shield,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = Color.White,
                            )
                            // TODAY_REST shows the bed like REST but without REST's border-colored
                            // fill.
                            StreakCell.REST, StreakCell.TODAY_REST -> Icon(
                                imageVector = Icons.Filled.Bedtime,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = fitTextMuted,
                            )
                            else -> Unit
                        }
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))
                // In some locales two weekdays share a first letter. The merged spoken label uses
                // the full name, so a screen reader still tells them apart.
                Text(
                    // First letter of the localized weekday name.
                    text = dayName.take(1),
                    // Today's letter reads brighter (primary) than the other six.
                    color = if (isToday) fitTextPrimary else fitTextSecondary,
                    style = FitType.caption,
                )
            }
        }
    }
}
