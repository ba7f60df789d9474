/*
 * Drives the signed-in app from home. Once today's stored steps pass the goal, the test waits for
 * three things in turn: a steps completion row for today in the goal tables, a stored streak of
 * one active day, and a home streak pill that describes a one-day streak with today done. Each
 * wait reads the database or the semantics tree again, so the app's background work may finish in
 * any order.
 */
package com.obdero.fitnessapp.ui.home

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.goal.GoalDateUtils
import com.obdero.fitnessapp.goal.GoalIds
import com.obdero.fitnessapp.goal.activeStreakDays
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.steps
import com.obdero.fitnessapp.waitForText
import com.obdero.fitnessapp.until
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Meeting the step goal records today's completion and extends the streak. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GoalCheckAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun meetingTheStepGoalRecordsACompletionAndExtendsTheStreak() {
        val session = signedInWithProfile("Ada Lovelace <ada.goal@example.com>")
        launch()
        compose.waitForText("Hi, Ada")
        // 6,000 steps is above the 5,000-step goal the dashboard test shows for a new profile.
        runBlocking { session.steps(LocalDate.now(), 6_000) }
        until("the steps goal completed") {
            runBlocking { session.db.dailyGoalDao().observeCompletionsForDate(GoalDateUtils.startOfDay()).first() }
                .any { it.goalId == GoalIds.STEPS }
        }
        until("the streak extended") { runBlocking { session.db.dailyStreakDao().get() }.activeStreakDays() == 1 }
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("1-day streak, today done", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
