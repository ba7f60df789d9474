/*
 * Composables and composition locals that show a player's level and XP: a progress bar, a level
 * card, two modal bottom sheets and a pair of Route and Locker cards. Each piece reads a
 * LevelStatus passed in by the caller and formats its numbers with Units.count. LevelCard turns
 * the status's inLevel pair into a bar fraction and reuses one XP-to-next string for both the
 * caption and the bar's spoken description. Both sheets route their dismiss request and their
 * button through the same onDismiss, so the caller closes them. RouteAndLockerCards picks the next
 * reward level and lays out two JourneyCards that stretch to equal height.
 */
package com.obdero.fitnessapp.ui.levels

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Stars
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdero.fitnessapp.levels.LevelBadge
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.design.TextLink
import com.obdero.fitnessapp.ui.locker.framesOwnedLine
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitBackground
import com.obdero.fitnessapp.ui.theme.FitBorder
import com.obdero.fitnessapp.ui.theme.FitOnAccent
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitTextPrimary
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.units.Units
import com.obdero.fitnessapp.xp.LevelCalculator
import com.obdero.fitnessapp.xp.LevelRepository
import com.obdero.fitnessapp.xp.LevelStatus
import com.obdero.fitnessapp.xp.RewardCatalog
import java.util.Locale

/** The current level status for any screen that reads it. */
val LocalLevelStatus: ProvidableCompositionLocal<LevelStatus> = staticCompositionLocalOf { LevelStatus() }

/** The level repository, or null when none is provided. */
val LocalLevelRepository: ProvidableCompositionLocal<LevelRepository?> = staticCompositionLocalOf<LevelRepository?> { null }

/** The XP filling toward the next level. */
@Composable
fun XpBar(fraction: Float, modifier: Modifier = Modifier) {
    // The outer box is the grey track at full width and 6dp tall; the inner box paints the accent
    // fill over it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(FitBorder)
    ) {
        // The fraction is clamped so out-of-range input never over- or under-draws: 1.3 fills the
        // track exactly and -0.2 draws nothing, because a zero-width box is invisible.
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(FitAccent)
        )
    }
}

/** The level card: current level, total XP and progress to the next level. */
@Composable
fun LevelCard(
    status: LevelStatus,
    onHowXp: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The two values destructured from status.inLevel become the numerator and denominator of the
    // bar fraction below.
    val (have, need) = status.inLevel

    FitCard(modifier = modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LevelBadge(level = status.level, size = 44.dp)
            Spacer(Modifier.width(FitSpacing.m))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Level ${status.level} · ${status.name.label}".uppercase(Locale.ROOT),
                    style = FitType.tier.copy(fontSize = 24.sp, lineHeight = 26.sp),
                    color = FitTextPrimary
                )
                Text(
                    text = "${Units.count(status.xp)} XP in total",
                    style = FitType.caption,
                    color = FitTextSecondary
                )
            }
        }

        Spacer(Modifier.height(FitSpacing.m))

        // Computed once so the bar's content description and the visible caption always read the
        // same words.
        val xpToNextText = xpToNext(status)
        // The need > 0 guard avoids dividing by zero, which would give NaN or infinity; with have
        // 30 and need 120 the bar is a quarter full, and with need 0 it is empty.
        val fraction = if (need > 0) have.toFloat() / need else 0f
        // Without this semantics block the bar is a bare shape to screen readers; it announces the
        // XP-to-next text instead.
        XpBar(fraction, Modifier.semantics { contentDescription = xpToNextText })

        Spacer(Modifier.height(FitSpacing.xs))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = xpToNextText,
                style = FitType.caption,
                color = FitTextSecondary,
                modifier = Modifier.weight(1f)
            )
            // The link only forwards the tap to onHowXp; the caller decides what it opens.
            TextLink("How XP works", onHowXp)
        }
    }
}

/** Explains every way XP is earned. */
@Composable
fun HowXpWorksSheet(onDismiss: () -> Unit) {
    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-open
    // resting state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // A swipe down or a tap on the scrim calls onDismiss, the same callback as the Got it button,
    // so both ways out behave alike.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = FitBackground
    ) {
        // verticalScroll comes before the paddings, so the padding scrolls with the content, and
        // navigationBarsPadding keeps the button clear of the system navigation bar.
        Column(
            verticalArrangement = Arrangement.spacedBy(FitSpacing.m),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = FitSpacing.screenSide)
                .padding(bottom = FitSpacing.l)
                .navigationBarsPadding()
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Stars, contentDescription = null, tint = FitAccent)
                Spacer(Modifier.width(FitSpacing.s))
                Text("How XP works", style = FitType.h2, color = FitTextPrimary)
            }

            // Each pair is a title and its explanation. The XP amounts are literal strings that
            // nothing here reads from the XP calculation, so they have to be edited by hand to
            // stay in step with it.
            listOf(
                "Step goal" to "50 XP when you reach your daily step goal.",
                "Other daily goals" to "20 XP for each other goal on Today's Goals you reach.",
                "Sessions" to "10 XP for every 10 minutes of moving time, up to 60 XP a day.",
                "Streak" to "10 XP × your streak length for each streak day, up to 70 XP a day. Days kept by a saver earn none.",
                "Achievements" to "The XP shown on each achievement (100 to 1,000)."
            ).forEach { (title, body) ->
                Column {
                    Text(title, style = FitType.label, color = FitTextPrimary)
                    Text(body, style = FitType.body, color = FitTextSecondary)
                }
            }

            // This closing note is fixed copy as well; the 100 XP per level step is written here,
            // not computed.
            Text(
                text = "Each level takes 100 XP more than the last. XP never goes away when a streak breaks, and levels only unlock looks: frames, titles and colours. Nothing in the app is ever locked behind a level.",
                style = FitType.caption,
                color = FitTextSecondary
            )

            PrimaryButton(text = "Got it", onClick = onDismiss)
        }
    }
}

/** Introduces the level reached and the XP earned from past activity. */
@Composable
fun BackfillIntroSheet(
    status: LevelStatus,
    onHowXp: () -> Unit,
    onDismiss: () -> Unit
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = FitBackground
    ) {
        // Unlike the How XP sheet, this column is centred and has no scroll modifier, so its
        // content must fit on one screen.
        Column(
            verticalArrangement = Arrangement.spacedBy(FitSpacing.m),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = FitSpacing.screenSide)
                .padding(bottom = FitSpacing.l)
                .navigationBarsPadding()
        ) {
            LevelBadge(level = status.level, size = 72.dp)
            Text(
                text = "You're level ${status.level}, ${status.name.label}.",
                style = FitType.h2,
                color = FitTextPrimary
            )
            // backfillXp comes from status.progress, not status.xp, so this shows only the XP
            // credited for past activity.
            Text(
                text = "You earned ${Units.count(status.progress.backfillXp)} XP from your past activity.",
                style = FitType.body,
                color = FitTextSecondary
            )
            // The sheet does not close itself here; onHowXp is left to the caller, which may swap
            // this sheet for another.
            TextLink("See how XP works", onHowXp)
            PrimaryButton(text = "Nice", onClick = onDismiss)
        }
    }
}

/** Route and Locker side by side: the next reward level and the locker summary. */
@Composable
fun RouteAndLockerCards(
    status: LevelStatus,
    onRoute: () -> Unit,
    onLocker: () -> Unit,
    modifier: Modifier = Modifier
) {
    // RewardCatalog.next gives the next reward level after the current one; when it returns null
    // the card falls back to the very next level, so a level 7 player would see level 8.
    val next = RewardCatalog.next(status.level)?.first ?: (status.level + 1)
    // xpLeft is the XP still missing between the player's total and the level in next, and the
    // Route line below shows it.
    val xpLeft = LevelCalculator.xpTo(next, status.xp)

    // IntrinsicSize.Min measures the row at its taller child's height, and fillMaxHeight in
    // JourneyCard then stretches both cards to match.
    Row(
        horizontalArrangement = Arrangement.spacedBy(FitSpacing.m),
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.Top
    ) {
        JourneyCard(
            title = "Route",
            line = "Level $next in ${Units.count(xpLeft)} XP",
            pill = null,
            onClick = onRoute,
            modifier = Modifier.weight(1f)
        )
        // The pill appears only for a positive count of new locker items: 3 gives "3 new", while 0
        // gives null and no pill.
        JourneyCard(
            title = "Locker",
            line = framesOwnedLine(status),
            pill = status.newLockerItems
                .takeIf { it > 0 }
                ?.let { "$it new" },
            onClick = onLocker,
            modifier = Modifier.weight(1f)
        )
    }
}

/** One card on the journey home, with an optional pill. */
@Composable
private fun JourneyCard(
    title: String,
    line: String,
    pill: String?,
    onClick: () -> Unit,
    modifier: Modifier
) {
    // Fill the row's height so both cards match, and read the card as one node.
    FitCard(
        onClick = onClick,
        modifier = modifier
            .fillMaxHeight()
            .semantics(mergeDescendants = true) { }
    ) {
        // The title, line and optional pill stack in the card's content, which the merged
        // semantics reads as one announcement.
        Text(title, style = FitType.h3, color = FitTextPrimary)
        Spacer(Modifier.height(FitSpacing.xs))
        Text(line, style = FitType.caption, color = FitTextSecondary)

        // The spacer sits inside the let, so no empty gap is left under the line when there is no
        // pill.
        pill?.let {
            Spacer(Modifier.height(FitSpacing.s))
            // RoundedCornerShape(50) rounds by 50 percent of the size, which gives the pill its
            // capsule ends whatever its text length.
            Text(
                text = it,
                style = FitType.label,
                color = FitOnAccent,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(FitAccent)
                    .padding(horizontal = 10.dp, vertical = 3.dp)
            )
        }
    }
}
