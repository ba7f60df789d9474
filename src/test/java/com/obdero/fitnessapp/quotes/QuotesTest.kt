/*
 * Checks the quote pipeline at three levels. QuoteParser turns a JSON array into quotes. QuoteDeck
 * hands out keys from a shuffled deck, and the caller carries its DeckState from one call to the
 * next. QuoteRepository loads the bundled assets through a readAsset function, then picks or
 * advances quotes while keeping its place in a Preferences DataStore. The deck assertions only
 * hold because each returned state is fed back into the next call.
 */
package com.obdero.fitnessapp.quotes

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import com.obdero.fitnessapp.achievement.AchievementQuotes
import com.obdero.fitnessapp.coach.CoachScript
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.random.Random

/** Under Robolectric: kotlin.random.Random probes android.os.Build, which breaks outside the sandbox. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QuotesTest {
    @Test fun parserSkipsBadEntriesAndDuplicates() {
        // The input holds a full entry with padded text, the same text again once trimmed, a blank
        // text, a bare number and an entry with an empty character. Only the first and last
        // survive, and they keep their input order.
        val quotes = QuoteParser.parse(
            """[{"text":" Keep going. ","character":"Rock","anime":"Show","tags":["training"]},
               {"text":"Keep going."}, {"text":"  "}, 3, {"text":"Rest.","character":""}]""",
        )
        assertEquals(listOf("Keep going.", "Rest."), quotes.map { it.text })
        // The attribution joins character and show after a dash.
        assertEquals("— Rock, Show", quotes[0].attribution)
        assertEquals(listOf("training"), quotes[0].tags)
        // An empty character string comes back as null rather than as an empty string.
        assertEquals(null, quotes[1].character)
        // Malformed JSON gives an empty list rather than an exception.
        assertTrue(QuoteParser.parse("{not json").isEmpty())
    }

    @Test fun deckShowsEveryQuoteBeforeARepeatAndNeverTwiceInARow() {
        val keys = listOf("a", "b", "c", "d")
        val random = Random(7)
        var state: DeckState? = null
        // Each call returns the shown key and the next DeckState. The state is stored before the
        // next call, so the deck moves on.
        val shown = (1..40).map { QuoteDeck.next(state, keys, random).also { state = it.second }.first }
        // Every run of four holds all four keys, so no key comes back before the deck is used up,
        // even across reshuffles.
        shown.chunked(4).forEach { assertEquals(keys.toSet(), it.toSet()) }
        // This also covers the seam between one shuffled deck and the next.
        shown.zipWithNext().forEach { (a, b) -> assertNotEquals(a, b) }
        // A changed key set reshuffles and never starts with the last quote shown.
        val (first, fresh) = QuoteDeck.next(state, listOf("a", "b", "e"), random)
        assertNotEquals(shown.last(), first)
        // Position 1 means the new deck has already used one card: the one just returned.
        assertEquals(1, fresh.position)
    }

    /** The app's own quote assets hold quotes for every tag the achievements, the coach and share cards ask for. */
    @Test fun assetsHoldQuotesForEveryTagAsked() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val store = PreferenceDataStoreFactory.create { File(context.filesDir, "quotes_test.preferences_pb") }
        // Assets are read from the Robolectric context, and a missing file becomes null instead of
        // an exception.
        val repo = QuoteRepository(store, useAnimeQuotes = true, readAsset = { name ->
            runCatching { context.assets.open(name).bufferedReader().use { it.readText() } }.getOrNull()
        })
        // The tags come from the achievements, the coach script and the fixed milestone tag.
        val asked = AchievementQuotes.tags.values.flatten() + CoachScript.ANIME_TAGS + "milestone"
        asked.toSet().forEach { tag -> assertTrue(tag, repo.quotes.any { tag in it.tags }) }
        // The quote picked for a tag list carries that tag. The !! fails the test when nothing
        // matches.
        assertTrue("pride" in repo.pick(listOf("pride"), 22)!!.tags)
        // advance returns one of the loaded quotes.
        assertTrue(repo.advance() in repo.quotes)
    }
}
