/*
 * Builds the home dashboard from HomeViewModel's state and the settings held in composition
 * locals. HomeScreen collects uiState, asks once for the notification permission on entry, then
 * fills a LazyColumn with a header row and one block per visible home card, in the home layout's
 * order. StepsCard, GoalsCard and WaterNoticeCard each draw one card from HomeUiState, and
 * recentLine builds each recent row's subtitle. User actions go back out through the view model,
 * the action objects built around it, or the navigation callbacks passed in, while the streak
 * sheet is local state opened by the streak pill.
 */
package com.obdero.fitnessapp.ui.home

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.data.HomeCard
import com.obdero.fitnessapp.hydration.WaterNotice
import com.obdero.fitnessapp.notifications.NotificationPermission
import com.obdero.fitnessapp.steps.StepTrackingStatus
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.FitDates
import com.obdero.fitnessapp.ui.design.InfoStrip
import com.obdero.fitnessapp.ui.design.ListRow
import com.obdero.fitnessapp.ui.design.LocalAppSettings
import com.obdero.fitnessapp.ui.design.LocalSnackbarHostState
import com.obdero.fitnessapp.ui.design.SectionHeader
import com.obdero.fitnessapp.ui.design.TextLink
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.friends.FriendsCard
import com.obdero.fitnessapp.ui.friends.FriendsCardState
import com.obdero.fitnessapp.ui.streak.StreakPill
import com.obdero.fitnessapp.ui.streak.StreakSheet
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitBorder
import com.obdero.fitnessapp.ui.theme.fitError
import com.obdero.fitnessapp.ui.theme.fitInfo
import com.obdero.fitnessapp.ui.theme.fitSuccess
import com.obdero.fitnessapp.ui.theme.fitTextMuted
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.units.Units
import kotlinx.coroutines.launch

/**
 * The dashboard: greeting, streak pill and inbox, then the cards of the home layout in its order
 * (steps, today's goals, friends, water, recent activity). Goal tiles open the daily goals, a
 * recent session opens through [onRecentItemClick] (type, id).
 */
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    friendsCard: FriendsCardState,
    onGoalsClick: () -> Unit,
    onInboxClick: () -> Unit,
    onFriendsClick: () -> Unit,
    onHideFriendsCard: () -> Unit,
    onRecentItemClick: (String, Long) -> Unit,
) {
    // Every new uiState value recomposes the whole screen; the cards below read only this
    // snapshot.
    val state by viewModel.uiState.collectAsState()
    val settings = LocalAppSettings.current
    val snackbar = LocalSnackbarHostState.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held with remember, so the sheet stays open across recompositions but not once the screen
    // leaves composition.
    var streakOpen by remember { mutableStateOf(false) }

    // The notification permission is asked once, here; the step notification follows the answer.
    val notificationAsk = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Runs whatever the answer, so the step notification is brought in line with the
        // permission as granted or refused.
        scope.launch { syncStepNotification(context) }
    }
    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions never ask; shouldAsk gates it further.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && NotificationPermission.shouldAsk(context)) {
            // The ask is marked before the dialog launches, so the mark holds whatever the user
            // answers.
            NotificationPermission.markAsked(context)
            notificationAsk.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    val stepAsk = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Whatever the answer, the view model rechecks the permission, so the step tracking status
        // shown in StepsCard can change.
        viewModel.recheckStepPermission()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenPadding,
        verticalArrangement = Arrangement.spacedBy(FitSpacing.M),
    ) {
        // The header row comes first and is always shown, whatever the home layout holds.
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An empty first name gives a plain "Hi" and never a dangling comma.
                Text(
                    if (state.firstName.isEmpty()) "Hi" else "Hi, ${state.firstName}",
                    style = FitType.h1,
                    color = fitTextPrimary,
                    modifier = Modifier.weight(1f),
                )
                StreakPill(state.streak, onClick = { streakOpen = true })
                IconButton(onClick = onInboxClick) {
                    Box {
                        Icon(
                            Icons.Outlined.Notifications,
                            contentDescription = if (state.hasUnreadInbox) "Inbox, new" else "Inbox",
                            tint = fitTextPrimary,
                        )
                        if (state.hasUnreadInbox) {
                            // An 8 dp dot in the bell's top-right corner, shown only while the
                            // inbox has unread items.
                            Box(Modifier.size(8.dp).align(Alignment.TopEnd).background(fitError, CircleShape))
                        }
                    }
                }
            }
        }
        // Each visible card adds its own lazy items here, so the layout's list order is the
        // on-screen order, and a card missing from the list adds nothing.
        for (card in settings.homeLayout.visible) when (card) {
            HomeCard.STEPS -> item {
                StepsCard(state, onAllowSteps = { stepAsk.launch(Manifest.permission.ACTIVITY_RECOGNITION) })
            }
            HomeCard.GOALS -> item { GoalsCard(state, onGoalsClick) }
            HomeCard.FRIENDS -> item { FriendsCard(friendsCard, onFriendsClick, onFriendsClick, onHideFriendsCard) }
            HomeCard.WATER -> item {
                Column(verticalArrangement = Arrangement.spacedBy(FitSpacing.S)) {
                    // The notice card appears only when the water state and its notice are both
                    // non-null; otherwise only the water row is drawn.
                    state.water?.notice?.let { notice ->
                        WaterNoticeCard(
                            notice,
                            onUse = UseWaterSuggestionAction(viewModel),
                            onKeep = KeepWaterGoalAction(viewModel),
                            onDismiss = DismissWaterNoticeAction(viewModel),
                        )
                    }
                    // Adding a glass hands the new entry's id and size in ml to the callback,
                    // which shows the snackbar feedback in the screen's coroutine scope.
                    WaterRow(
                        waterMl = state.waterMl,
                        goalMl = state.waterGoalMl,
                        glassSizeMl = state.glassSizeMl,
                        onAddGlass = {
                            viewModel.addGlass { entryId, ml ->
                                scope.launch { showAddGlassFeedback(snackbar, viewModel, context, ml, entryId) }
                            }
                        },
                        onSaveSettings = SetWaterSettingsReference(viewModel),
                        water = state.water,
                    )
                }
            }
            // An empty recent list adds no items, so no header appears without rows beneath it.
            HomeCard.RECENT -> if (state.recentActivity.isNotEmpty()) {
                item { SectionHeader("Recent activity") }
                // Each recent session is a separate lazy item, so long lists are composed only as
                // rows scroll into view.
                for (recent in state.recentActivity) item {
                    ListRow(
                        icon = activityIcon(recent.type),
                        iconTint = activityTint(recent.type),
                        title = recent.title,
                        subtitle = recentLine(recent),
                        onClick = RecentItemClickAction(onRecentItemClick, recent),
                    )
                }
            }
            // The QUOTE card adds no items on this screen.
            HomeCard.QUOTE -> Unit
        }
    }

    // The sheet sits outside the LazyColumn and draws while streakOpen is true; "see goals" closes
    // it before navigating.
    if (streakOpen) {
        StreakSheet(
            ui = state.streak,
            onDismiss = { streakOpen = false },
            onSeeGoals = { streakOpen = false; onGoalsClick() },
            onNoticeShown = viewModel::saverNoticeShown,
            onEarnedShown = viewModel::saverEarnedShown,
        )
    }
}

/** The step ring (drawn in on the first home of the process, see [RingIntro]) and today's totals. */
@Composable
private fun StepsCard(state: HomeUiState, onAllowSteps: () -> Unit) {
    val system = LocalAppSettings.current.unitSystem
    // A zero or negative goal gives an empty ring rather than dividing by zero; a ratio past 1, as
    // when steps exceed the goal, is clamped to a full ring.
    val share = if (state.stepsGoal > 0) (state.todaySteps / state.stepsGoal).toFloat().coerceIn(0f, 1f) else 0f
    // Once the intro has played, the ring starts at the current share and does not redraw from
    // zero; on the first home it starts empty.
    val ring = remember { Animatable(if (RingIntro.played) share else 0f) }
    // Keyed on share and loading, so each new share restarts the 600 ms animation from the ring's
    // current value.
    LaunchedEffect(share, state.loading) {
        // While loading, nothing animates and the intro stays unplayed, so the draw-in waits for
        // real data.
        if (state.loading) return@LaunchedEffect
        // Set before animating, so a ring remembered later starts full even if this animation is
        // cancelled.
        RingIntro.played = true
        ring.animateTo(share, tween(600))
    }
    FitCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val track = fitBorder
            val accent = fitAccent
            Box(Modifier.size(96.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize()) {
                    val stroke = Stroke(width = 10.dp.toPx(), cap = StrokeCap.Round)
                    drawArc(track, 0f, 360f, useCenter = false, style = stroke)
                    // Starts at -90 degrees, the top, and sweeps clockwise by ring.value of a full
                    // turn over the grey track.
                    drawArc(accent, -90f, 360f * ring.value, useCenter = false, style = stroke)
                }
                Text(Units.steps(state.todaySteps), style = FitType.h3, color = fitTextPrimary)
            }
            Column(Modifier.weight(1f).padding(start = FitSpacing.L), verticalArrangement = Arrangement.spacedBy(FitSpacing.Xs)) {
                // The goal is shown through toInt(), so any fraction of it is dropped.
                Text("${Units.steps(state.todaySteps)} / ${Units.count(state.stepsGoal.toInt())} steps", style = FitType.label, color = fitTextPrimary)
                Text(Units.distance(state.todayDistanceMeters, system), style = FitType.caption, color = fitTextSecondary)
                // With no weight, the line asks for one in place of a calorie figure.
                Text(
                    if (state.weightMissing) "Add your weight for calories" else "${Units.count(state.todayCalories.toInt())} kcal",
                    style = FitType.caption,
                    color = fitTextSecondary,
                )
                Text("${Units.durationShort(state.todayActiveSec)} active", style = FitType.caption, color = fitTextSecondary)
            }
        }
        // Only one strip or link shows at a time; an active tracker that is reporting shows
        // nothing.
        when (state.stepTracking) {
            StepTrackingStatus.NEEDS_PERMISSION -> TextLink("Allow step counting", onAllowSteps)
            StepTrackingStatus.NO_SENSOR -> InfoStrip("This phone has no step counter.", Icons.Outlined.Info)
            StepTrackingStatus.ACTIVE -> if (state.stepsNotReporting) {
                InfoStrip("Steps aren't coming in from the phone's step counter.", Icons.Outlined.Info)
            }
        }
    }
}

/** Today's goals with their progress; a tap opens the daily goals. */
@Composable
private fun GoalsCard(state: HomeUiState, onGoalsClick: () -> Unit) {
    // The whole card is the tap target, so tapping any goal row opens the daily goals.
    FitCard(modifier = Modifier.fillMaxWidth(), onClick = onGoalsClick) {
        // The trailing text reads completed over total, for example "2/5".
        SectionHeader("Today's goals", trailing = "${state.goalsCompleted}/${state.goalsTotal}")
        for (goal in state.goals) {
            Row(
                Modifier.fillMaxWidth().padding(top = FitSpacing.S),
                horizontalArrangement = Arrangement.spacedBy(FitSpacing.M),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(goalIcon(goal.type), contentDescription = null, tint = goalTint(goal.type), modifier = Modifier.size(20.dp))
                Text(goal.title, style = FitType.body, color = fitTextPrimary, modifier = Modifier.weight(1f))
                Text(goal.progress, style = FitType.caption, color = fitTextSecondary)
                // The check mark appears only for done goals; other rows end at their progress
                // text.
                if (goal.done) Icon(Icons.Filled.CheckCircle, contentDescription = "Done", tint = fitSuccess, modifier = Modifier.size(18.dp))
            }
        }
    }
}

/** The one-off water goal notice: the goal moved to the suggestion, or the suggestion changed. */
@Composable
private fun WaterNoticeCard(notice: WaterNotice, onUse: () -> Unit, onKeep: () -> Unit, onDismiss: () -> Unit) {
    FitCard(modifier = Modifier.fillMaxWidth(), accent = fitInfo) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(FitSpacing.S)) {
            Icon(Icons.Outlined.WaterDrop, contentDescription = null, tint = fitInfo)
            Text(
                when (notice) {
                    is WaterNotice.Switched -> "Your water goal now follows the suggestion: ${Units.count(notice.suggestedMl)} ml."
                    is WaterNotice.SuggestionChanged -> "Your suggested water goal is now ${Units.count(notice.suggestedMl)} ml."
                },
                style = FitType.body,
                color = fitTextPrimary,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(FitSpacing.L)) {
            // A switch just needs acknowledging, while a changed suggestion offers to adopt it or
            // keep the current goal.
            when (notice) {
                is WaterNotice.Switched -> TextLink("OK", onDismiss)
                is WaterNotice.SuggestionChanged -> {
                    TextLink("Use it", onUse)
                    TextLink("Keep mine", onKeep, color = fitTextMuted)
                }
            }
        }
    }
}

/** When a recent session was and what it holds: sets for a workout, time and distance for cardio. */
@Composable
private fun recentLine(item: RecentActivityItem): String {
    // Pluralises by count: 1 gives "1 set", while 0 or 3 give "0 sets" and "3 sets".
    val what = if (item.type == "workout") {
        "${item.setCount} set${if (item.setCount == 1) "" else "s"}"
    } else {
        // Distance is appended only when above zero, so a session with no distance reads just its
        // duration, for example "25 min"; the exact format comes from Units.
        Units.durationShort(item.durationSec) + if (item.distanceMeters > 0) " · " + Units.distance(item.distanceMeters, LocalAppSettings.current.unitSystem) else ""
    }
    // Joins the relative day and the details with a middle dot, as in "<day> · 3 sets".
    return "${FitDates.relativeDay(item.date)} · $what"
}
