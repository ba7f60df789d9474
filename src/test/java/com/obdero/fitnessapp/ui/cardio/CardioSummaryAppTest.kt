/*
 * Checks renaming and deleting a cardio session from its summary screen. A 25-minute, 5 km running
 * session is inserted, opened from History, renamed through a dialog and then deleted, with the
 * database checked after each change. While the rename dialog is open the clock is stepped by
 * hand, and its Save button is tapped by calling the click action on the dialog's semantics nodes.
 * Automatic clock advance is turned back on before the delete steps, which use ordinary waits.
 */
package com.obdero.fitnessapp.ui.cardio

import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.noon
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.until
import com.obdero.fitnessapp.waitForText
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CardioSummaryAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Frames stepped by hand: the rename dialog's text field keeps Compose from ever idling. */
    private fun frames(n: Int) = repeat(n) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() }

    /** Taps [text] in the open dialog without waiting for Compose to idle, which its focused text field never lets it. */
    private fun tapInDialog(text: String) {
        // Walks the dialog's view tree one level at a time from its decor view; ifEmpty ends the
        // sequence when a level has no children, and the first RootForTest found is the Compose
        // root inside the dialog.
        val root = generateSequence(listOf(ShadowDialog.getLatestDialog().window!!.decorView)) { views ->
            views.flatMap { (it as? ViewGroup)?.children?.toList().orEmpty() }.ifEmpty { null }
        }.flatten().filterIsInstance<RootForTest>().first()
        // Searches merged semantics for a node whose text exactly equals the label and invokes its
        // click action directly, with no Compose idle wait.
        root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .first { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
            .config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test fun theSummaryRenamesASessionAndDeletesIt() {
        val session = signedInWithProfile("Ada Lovelace <ada.summary@example.com>")
        val dao = session.db.cardioDao()
        runBlocking {
            // An outdoor running row of 1500 seconds and 5000 metres, which the History list is
            // expected to show as "Outdoor run".
            dao.insertCardioSession(
                CardioSession(date = noon(LocalDate.now()), type = "outdoor", activityKind = "running", durationSec = 1500, distanceMeters = 5000.0, steps = 6000, avgPace = 0.3),
            )
        }
        launch()
        compose.waitForText("History")
        compose.onNodeWithText("History").performClick()
        compose.waitForText("Outdoor run")
        compose.onNodeWithText("Outdoor run").performClick()
        // The Share action on the summary marks that the summary has loaded.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Share session").fetchSemanticsNodes().isNotEmpty() }

        // Turned off before opening the dialog, since its focused text field would keep idle-based
        // waits from returning.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithContentDescription("Rename session").performClick()
        frames(30)
        // The rename field is the only node with a set-text action while the dialog is open.
        compose.onNode(hasSetTextAction()).performTextReplacement("Canal loop")
        frames(5)
        tapInDialog("Save")
        frames(30)
        // Checks the database rather than the screen, since the renamed title only shows after
        // frames run.
        until("renamed") { runBlocking { dao.getAllCardioSessions() }.single().title == "Canal loop" }
        // Back on the automatic clock with the dialog closed, so waitForText can be used again.
        compose.mainClock.autoAdvance = true
        compose.waitForText("Canal loop")

        // The Delete button lies below the fold, so the scrollable container scrolls to it.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Delete"))
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Delete this session?")
        // Once the confirmation opens there are two Delete nodes, and onLast picks the
        // confirmation's.
        compose.onAllNodesWithText("Delete").onLast().performClick()
        until("deleted") { runBlocking { dao.getAllCardioSessions() }.isEmpty() }
    }
}
