/*
 * Shows the achievements catalog as one lazy list whose first three items are always a top bar, an
 * overall progress card and a filter row, followed by either an empty-state card or one row per
 * badge. Screen state comes from the view model's uiState flow, and filter taps go back through
 * setFilter, so the rows shown are whatever list the view model currently publishes. Level and XP
 * figures are read from LocalLevelStatus in the composition rather than from the view model. A
 * highlight request scrolls only after loading has finished.
 */
package com.obdero.fitnessapp.ui.achievements

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.obdero.fitnessapp.ui.design.EmptyState
import com.obdero.fitnessapp.ui.design.FilterChips
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.FitDates
import com.obdero.fitnessapp.ui.design.FitProgressBar
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.design.IconTile
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.levels.LocalLevelStatus
import com.obdero.fitnessapp.ui.levels.XpBar
import com.obdero.fitnessapp.ui.levels.xpToNext
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitSuccess
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.ui.theme.fitWarning
import com.obdero.fitnessapp.units.Units

/**
 * The achievements catalog: overall progress, a filter row and the badge list.
 *
 * [highlightId]: once loaded, scroll the matching badge into view (offset past
 * the header rows ahead of the badge list itself).
 */
@Composable
fun AchievementsScreen(
    viewModel: AchievementsViewModel,
    onBack: () -> Unit,
    onOpen: (Long) -> Unit,
    /** Share tap; null hides the action. */
    onShare: (() -> Unit)?,
    highlightId: Long? = null,
) {
    // Collecting the flow as state makes each new AchievementsUiState recompose the list, the
    // progress card and the rows.
    val uiState by viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()
    // Keying on loading restarts the effect when loading turns false, so the index search runs
    // against the loaded badge list rather than an empty one. For example, a highlighted badge at
    // index 0 scrolls to list item 3, because items 0 to 2 are the top bar, the progress card and
    // the chips.
    LaunchedEffect(highlightId, uiState.loading) {
        if (highlightId != null && !uiState.loading) {
            val index = uiState.badges.indexOfFirst { it.achievement.id == highlightId }
            // A highlightId missing from the current (possibly filtered) list gives -1, and no
            // scroll happens.
            if (index >= 0) listState.animateScrollToItem(index + 3) // skip the 3 header rows above the badges
        }
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        state = listState,
        contentPadding = screenPadding,
        verticalArrangement = Arrangement.spacedBy(FitSpacing.m),
    ) {
        // The share action is shown only when a callback is given, so callers turn sharing off by
        // passing null.
        item {
            TopBar(
                "Achievements",
                onBack = onBack,
                actions = {
                    if (onShare != null) HeaderIconButton(Icons.Outlined.Share, "Share achievements", onShare)
                },
            )
        }
        item { OverallProgress(uiState) }
        // All BadgeFilter entries are offered, and the selected chip is the filter held in
        // uiState.
        item { FilterChips(BadgeFilter.entries, uiState.filter, { it.label }, viewModel::setFilter) }
        // The loading check keeps the empty state from flashing while data is still arriving. Its
        // text depends on the filter: UNLOCKED with no badges reads "No badges yet", and any other
        // filter with an empty list reads "All unlocked".
        if (!uiState.loading && uiState.badges.isEmpty()) {
            item {
                EmptyState(
                    icon = Icons.Outlined.EmojiEvents,
                    title =
                        if (uiState.filter ==
                            BadgeFilter.UNLOCKED
                        ) {
                            "No badges yet"
                        } else {
                            "All unlocked"
                        },
                    body =
                        if (uiState.filter ==
                            BadgeFilter.UNLOCKED
                        ) {
                            "Your first session unlocks one."
                        } else {
                            "Nothing left to earn here."
                        },
                )
            }
        }
        // Rows are keyed by achievement id, so each id may appear only once in the list, and rows
        // keep their identity when the filter changes.
        items(uiState.badges, key = { it.achievement.id }) { badge ->
            BadgeRow(badge) { onOpen(badge.achievement.id) }
        }
    }
}

/** Overall completion plus the level and XP progress. */
@Composable
private fun OverallProgress(state: AchievementsUiState) {
    // The card stacks the badge completion count and bar above the level line, XP bar and
    // XP-to-next text.
    FitCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(
                icon = Icons.Outlined.EmojiEvents,
                tint = fitWarning,
            )
            Spacer(Modifier.width(FitSpacing.m))
            Column(Modifier.weight(1f)) {
                Text("Overall Progress", style = FitType.caption, color = fitTextSecondary)
                Text(
                    "${state.unlockedCount} / ${state.totalCount}",
                    style = FitType.h2,
                    color = fitTextPrimary,
                )
            }
            // percent is treated as a 0 to 100 value. For example, 40 is shown as "40%" and
            // becomes a bar fraction of 0.4 on the progress bar line.
            Text("${state.percent}%", style = FitType.h3, color = fitSuccess)
        }
        Spacer(Modifier.height(FitSpacing.m))
        FitProgressBar(state.percent / 100f, color = fitSuccess)

        // Level data comes from the composition local, so this card can show level progress that
        // does not depend on the achievements state.
        val level = LocalLevelStatus.current
        // have and need are the XP earned within the current level and the XP the level requires.
        val (have, need) = level.inLevel
        Spacer(Modifier.height(FitSpacing.m))
        Text(
            "Level ${level.level} · ${level.name.label} · ${Units.count(level.xp)} XP",
            style = FitType.label,
            color = fitTextPrimary,
        )
        Spacer(Modifier.height(FitSpacing.xs))
        // With have = 120 and need = 300 the bar fills to 0.4. A need of 0 yields an empty bar
        // instead of dividing by zero.
        XpBar(fraction = if (need > 0) have.toFloat() / need else 0f)
        Spacer(Modifier.height(FitSpacing.xs))
        Text(
            xpToNext(level),
            style = FitType.caption,
            color = fitTextSecondary,
        )
    }
}

/**
 * Each card opens the badge through onClick and ends with one status line chosen by priority: the
 * unlock date, then progress, then "Locked".
 */
@Composable
private fun BadgeRow(
    badge: BadgeUi,
    onClick: () -> Unit,
) {
    val achievement = badge.achievement
    FitCard(Modifier.fillMaxWidth(), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AchievementBadge(achievementId = achievement.id, unlocked = badge.unlocked)
            Spacer(Modifier.width(FitSpacing.m))
            Column(Modifier.weight(1f)) {
                Text(
                    achievement.title,
                    style = FitType.h3,
                    color = fitTextPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    achievement.description,
                    style = FitType.caption,
                    color = fitTextSecondary,
                    maxLines = 2,
                )
                Spacer(Modifier.height(FitSpacing.xs))
                val dateUnlocked = achievement.dateUnlocked
                // Branch order matters: an achievement with a dateUnlocked shows as unlocked even
                // if badge.showsProgress is also true.
                when {
                    dateUnlocked != null ->
                        Text(
                            "Unlocked · ${FitDates.long(dateUnlocked)}",
                            style = FitType.label,
                            color = fitSuccess,
                        )

                    badge.showsProgress -> {
                        // A true showsProgress is taken to mean progress is set; the !! throws if
                        // progress is null.
                        val progress = badge.progress!!
                        FitProgressBar(progress.fraction, color = fitAccent)
                        Spacer(Modifier.height(FitSpacing.xs))
                        Text(progress.label, style = FitType.caption, color = fitTextSecondary)
                    }

                    else -> Text("Locked", style = FitType.caption, color = fitTextSecondary)
                }
            }
        }
    }
}
