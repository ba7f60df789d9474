/*
 * Checks the voice coach in two parts. The first is the planner, which decides which milestone to
 * speak at each tick of a timed or open-ended session. The second is the script, which turns a
 * milestone into words for a style and draws on quotes only in the anime style.
 */
package com.obdero.fitnessapp.coach

import com.obdero.fitnessapp.quotes.Quote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.random.Random

/** Under Robolectric: kotlin.random.Random probes android.os.Build, which breaks outside the sandbox. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CoachTest {
    @Test fun plannerSpeaksMilestonesWithASilenceBetween() {
        // With a 600-second goal, the quarter marks fall at 150, 300 and 450, the last-minute cue
        // at 540 and the finish at 600.
        val planner = CoachPlanner(goalSec = 600)
        // Ticks every 5 s from 0 through 600 and keeps only the ticks that speak.
        val spoken = (0..600 step 5).mapNotNull { t -> planner.onTick(t)?.let { t to it } }
        assertEquals(
            listOf(0 to Milestone.Start, 150 to Milestone.Progress(1), 300 to Milestone.Progress(2),
                450 to Milestone.Progress(3), 540 to Milestone.LastMinute, 600 to Milestone.Finish),
            spoken,
        )
        // Stopping after the finish says nothing more.
        assertNull(planner.onStop(700))

        // Without a goal, only the start and the timed intervals are spoken.
        val free = CoachPlanner(goalSec = null)
        assertEquals(Milestone.Start, free.onTick(0))
        // Nothing is due at 250 s.
        assertNull(free.onTick(250))
        assertEquals(Milestone.Interval(20), free.onTick(1234))   // catch-up: only the latest interval
        assertNull(free.onStop(1250))                              // inside the silence
    }

    @Test fun scriptUsesQuotesOnlyForTheAnimeStyle() {
        val quotes = listOf(Quote("Push past it.", character = "Rock", anime = "Show"), Quote("x".repeat(101)))
        // A seeded Random(1) makes the choice of line repeatable.
        val anime = CoachScript(CoachStyle.ANIME, quotes, Random(1)).lineFor(Milestone.Progress(2))
        // The anime line speaks the quote through its character and credits both the character and
        // the show.
        assertEquals(CoachLine("Halfway", "Rock says: Push past it.", "Push past it.", "— Rock, Show"), anime)
        val calm = CoachScript(CoachStyle.CALM, quotes, Random(1)).lineFor(Milestone.Progress(3))
        // The calm style ignores the quotes and leaves the credit at its default.
        assertEquals(CoachLine("75% done", "Three quarters done. Stay relaxed and steady.", "Three quarters done. Stay relaxed and steady."), calm)
    }
}
