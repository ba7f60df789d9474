/*
 * Renders the detail view for one achievement, which is looked up by id in the achievements view
 * model's collected UI state, as one scrolling column. The list always starts with a top bar. When
 * the id matches a badge, it then shows the badge header, a status card, an info card with type,
 * rarity and XP, an optional milestone quote and, for unlocked badges, a share button. StatusCard
 * and InfoRow are private helpers that draw the status card and the info rows from the same badge.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Diamond
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Stars
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.quotes.QuoteRepository
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.FitDates
import com.obdero.fitnessapp.ui.design.FitProgressBar
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.design.IconTile
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.design.QuoteCard
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitBorder
import com.obdero.fitnessapp.ui.theme.fitInfo
import com.obdero.fitnessapp.ui.theme.fitSuccess
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.ui.theme.fitWarning

/** Detail screen for one achievement: badge, status, info and an optional milestone quote. */
@Composable
fun AchievementDetailScreen(
    viewModel: AchievementsViewModel,
    achievementId: Long,
    quotes: QuoteRepository,
    onBack: () -> Unit,
    onShare: (Long) -> Unit,
) {
    // Collecting the state flow makes the screen recompose on every emission, so the badge lookup
    // below runs again and picks up unlock or progress changes.
    val state by viewModel.uiState.collectAsState()
    // Yields null when no badge in the list has this id, for example while the list is still
    // empty.
    val badge = state.all.firstOrNull { it.achievement.id == achievementId }
    // Keying remember on achievementId picks the quote once per achievement instead of on every
    // recomposition. The result can be null, which hides the quote card.
    val quote = remember(achievementId) {
        quotes.pick(listOf("milestone"), achievementId)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenPadding,
        verticalArrangement = Arrangement.spacedBy(FitSpacing.m),
    ) {
        // The top bar is added before the null check so the back action is still available when no
        // badge matches.
        item {
            TopBar(
                title = "Achievement Details",
                onBack = onBack,
                actions = {
                    if (badge?.unlocked == true) {
                        // Comparing with true treats a missing badge as locked, so the share icon
                        // appears only for a found, unlocked badge.
                        HeaderIconButton(
                            icon = Icons.Outlined.Share,
                            contentDescription = "Share achievement",
                            onClick = { onShare(achievementId) },
                        )
                    }
                },
            )
        }

        // Returning from the LazyColumn builder stops adding items, so a missing badge leaves only
        // the top bar on screen.
        if (badge == null) return@LazyColumn
        val a = badge.achievement

        item {
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The arguments are positional: the badge is drawn at 168 dp with the achievement
                // id and unlocked flag, plus two fixed boolean options.
                AchievementBadge(a.id, badge.unlocked, Modifier, 168.dp, false, true)
                Spacer(Modifier.height(FitSpacing.m))
                Text(
                    a.title,
                    color = fitTextPrimary,
                    style = FitType.h2,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(FitSpacing.xs))
                Text(
                    a.description,
                    color = fitTextSecondary,
                    style = FitType.body,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // Locked or unlocked status, with optional progress, is drawn by StatusCard below.
        item { StatusCard(badge) }

        item {
            FitCard(Modifier.fillMaxWidth()) {
                Text("Achievement info", color = fitTextPrimary, style = FitType.h3)
                Spacer(Modifier.height(FitSpacing.s))
                InfoRow(Icons.Outlined.Category, fitInfo, "Type", badge.type.label)
                HorizontalDivider(color = fitBorder)
                InfoRow(Icons.Outlined.Diamond, fitAccent, "Rarity", badge.rarity.label)
                HorizontalDivider(color = fitBorder)
                // The XP value is prefixed with a plus sign, so an xp of 50 reads "+50 XP".
                InfoRow(Icons.Outlined.Stars, fitWarning, "Reward", "+${badge.xp} XP")
            }
        }

        if (quote != null) {
            item { QuoteCard(quote = quote.text, attribution = quote.attribution) }
        }

        // Uses the same unlocked condition as the top bar icon, so both share controls appear or
        // hide together and call onShare with the same id.
        if (badge.unlocked) {
            item {
                PrimaryButton(text = "Share Achievement", onClick = { onShare(achievementId) }, icon = Icons.Outlined.Share)
            }
        }
    }
}

/**
 * Chooses the unlocked or locked layout by whether the achievement has a dateUnlocked, not by the
 * badge's unlocked flag.
 */
@Composable
private fun StatusCard(badge: BadgeUi) {
    FitCard(Modifier.fillMaxWidth()) {
        val dateUnlocked = badge.achievement.dateUnlocked
        if (dateUnlocked != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.CheckCircle, contentDescription = null, tint = fitSuccess)
                Spacer(Modifier.width(FitSpacing.m))
                Column(horizontalAlignment = Alignment.Start) {
                    Text("Unlocked", color = fitSuccess, style = FitType.h3)
                    // The non-null unlock date is formatted by FitDates.long for the caption under
                    // "Unlocked".
                    Text(FitDates.long(dateUnlocked), color = fitTextSecondary, style = FitType.caption)
                }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Lock, contentDescription = null, tint = fitTextSecondary)
                Spacer(Modifier.width(FitSpacing.m))
                Text("Locked", color = fitTextPrimary, style = FitType.h3)
            }
            // takeIf turns the progress into null unless showsProgress is true, so the bar and
            // labels appear only when progress exists and is meant to be shown.
            badge.progress?.takeIf { badge.showsProgress }?.let { p ->
                Spacer(Modifier.height(FitSpacing.m))
                // The fraction is passed to the bar unchanged, with no clamping here.
                FitProgressBar(progress = p.fraction, color = fitAccent)
                Spacer(Modifier.height(FitSpacing.s))
                Row {
                    // Weight 1f lets the progress label take all spare width, which pushes
                    // remainingLabel to the right edge.
                    Text(
                        p.label,
                        color = fitTextSecondary,
                        style = FitType.caption,
                        modifier = Modifier.weight(1f),
                    )
                    Text(p.remainingLabel, color = fitAccent, style = FitType.label)
                }
            }
        }
    }
}

/**
 * Draws one fixed 48 dp info row: a 32 dp tinted icon tile, then a label that fills the spare
 * width, with the value aligned at the right end.
 */
@Composable
private fun InfoRow(icon: ImageVector, tint: Color, label: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(icon = icon, tint = tint, size = 32.dp)
        Spacer(Modifier.width(FitSpacing.m))
        Text(label, color = fitTextSecondary, style = FitType.body, modifier = Modifier.weight(1f))
        Text(value, color = fitTextPrimary, style = FitType.h3)
    }
}
