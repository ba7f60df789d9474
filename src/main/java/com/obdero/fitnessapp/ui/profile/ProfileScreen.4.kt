package com.obdero.fitnessapp.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Route
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.obdero.fitnessapp.tips.FeatureTip
import com.obdero.fitnessapp.tips.FeatureTipAnchor
import com.obdero.fitnessapp.ui.design.ListRow
import com.obdero.fitnessapp.ui.design.MetricTile
import com.obdero.fitnessapp.ui.levels.LevelCard
import com.obdero.fitnessapp.ui.levels.LocalLevelStatus
import com.obdero.fitnessapp.ui.levels.RouteAndLockerCards
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitInfo
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitSuccess
import com.obdero.fitnessapp.ui.theme.FitWarning
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.Units

/** Opens the profile-photo sheet — a no-op while a photo operation is busy. */
private fun photoSheetClick(photoBusy: State<Boolean>, photoSheet: MutableState<Boolean>) {
    if (!photoBusy.value) photoSheet.value = true
}

/** Opens the full profile-photo viewer. */
private fun viewPhotoClick(viewPhoto: MutableState<Boolean>) { viewPhoto.value = true }

/** Level card wrapped in the Levels feature-tip anchor. */
@Composable
private fun LazyItemScope.levelsTipItem(showHowXp: MutableState<Boolean>) {
    FeatureTipAnchor(FeatureTip.LEVELS) { levelsTipContent(showHowXp) }
}

@Composable
private fun levelsTipContent(showHowXp: MutableState<Boolean>) {
    // The level status comes from the composition local, so the card follows whatever
    // LocalLevelStatus provides above this item.
    LevelCard(status = LocalLevelStatus.current, onHowXp = { showHowXpTip(showHowXp) })
}

/**
 * This only raises the flag; whatever reads showHowXp decides what is shown.
 */
private fun showHowXpTip(showHowXp: MutableState<Boolean>) { showHowXp.value = true }

@Composable
private fun LazyItemScope.routeAndLockerItem(onRouteClick: () -> Unit, onLockerClick: () -> Unit) {
    RouteAndLockerCards(
        status = LocalLevelStatus.current,
        onRouteClick = onRouteClick,
        onLockerClick = onLockerClick,
    )
}

@Composable
private fun LazyItemScope.metricsItem(units: UnitSystem, onAchievementsClick: () -> Unit, state: State<ProfileUiState>) {
    // Bounding the row at its tallest tile's intrinsic height lets each tile's fillMaxHeight
    // stretch to that one height. Inside a lazy list the vertical constraint is otherwise
    // unbounded, so tiles with differing text would end up uneven.
    Row(
        modifier = Modifier.height(IntrinsicSize.Max),
        horizontalArrangement = Arrangement.spacedBy(FitSpacing.m),
        verticalAlignment = Alignment.Top,
    ) {
        MetricTile(
            value = state.value.sessionCount.toString(),
            label = if (state.value.sessionCount == 1) "Session" else "Sessions",
            modifier = Modifier.weight(1f).fillMaxHeight(),
            icon = Icons.Outlined.FitnessCenter,
            tint = FitAccent,
        )
        MetricTile(
            value = Units.distance(state.value.totalDistanceMeters, units),
            label = "Distance",
            modifier = Modifier.weight(1f).fillMaxHeight(),
            icon = Icons.Outlined.Route,
            tint = FitInfo,
        )
        // This is the only clickable tile, and it shares its handler with the Achievements row.
        MetricTile(
            value = state.value.badgesUnlocked.toString(),
            label = if (state.value.badgesUnlocked == 1) "Badge" else "Badges",
            modifier = Modifier.weight(1f).fillMaxHeight(),
            icon = Icons.Outlined.EmojiEvents,
            tint = FitWarning,
            onClick = onAchievementsClick,
        )
    }
}

@Composable
private fun LazyItemScope.profileDetailsItem(onDetailsClick: () -> Unit) {
    ListRow(
        icon = Icons.Outlined.Badge,
        iconTint = FitAccent,
        title = "Profile details",
        subtitle = "Name, body and water goal",
        onClick = onDetailsClick,
    )
}

@Composable
private fun LazyItemScope.achievementsItem(onAchievementsClick: () -> Unit, state: State<ProfileUiState>) {
    ListRow(
        icon = Icons.Outlined.EmojiEvents,
        iconTint = FitWarning,
        title = "Achievements",
        subtitle = "${state.value.badgesUnlocked} unlocked · ${state.value.badgesTotal - state.value.badgesUnlocked} locked",
        onClick = onAchievementsClick,
    )
}

@Composable
private fun LazyItemScope.dailyGoalsItem(onDailyGoalsClick: () -> Unit) {
    ListRow(
        icon = Icons.Outlined.Flag,
        iconTint = FitSuccess,
        title = "Today's Goals",
        subtitle = "Daily movement targets",
        onClick = onDailyGoalsClick,
    )
}
