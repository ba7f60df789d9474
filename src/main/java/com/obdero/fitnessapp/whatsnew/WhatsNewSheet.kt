package com.obdero.fitnessapp.whatsnew

import androidx.compose.foundation.background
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitBackground
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import kotlinx.coroutines.launch

/**
 * Post-update "what's new" sheet.
 *
 * A [ModalBottomSheet] with the release [note]'s version header, one bulleted
 * line per entry from [note.bullets], and a "Got it" [PrimaryButton]. Tapping
 * "Got it" hides the sheet and invokes [onDismiss] once the hide job completes.
 *
 * The whole content column scrolls vertically, so long notes are not clipped,
 * and it is padded for the navigation bar.
 *
 * A11y: the header is flagged as a heading, and each bullet row merges its
 * descendants so it is read as a single item.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WhatsNewSheet(note: ReleaseNote, onDismiss: () -> Unit) {
    // Opens fully expanded, so hide() goes straight to hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Height of one body text line, so the bullet dot centres on the first line.
    val lineHeight = with(LocalDensity.current) {
        FitType.body.lineHeight.toDp()
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = fitBackground,
    ) {
        // Padding sits after verticalScroll, so it scrolls with the content and the last items can
        // clear the navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = FitSpacing.screenSide)
                .padding(bottom = FitSpacing.l)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(FitSpacing.m),
        ) {
            Text(
                text = "What's new in ${note.versionName}",
                color = fitTextPrimary,
                style = FitType.h2,
                modifier = Modifier.semantics { heading() },
            )

            // With an empty list, only the header and button are shown.
            note.bullets.forEach { bullet ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics(mergeDescendants = true) {},
                ) {
                    // The Row aligns children to the top, so this line-high box keeps the dot
                    // beside the first line even when a bullet wraps.
                    Box(
                        modifier = Modifier.height(lineHeight),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .background(fitAccent, CircleShape),
                        )
                    }
                    Spacer(modifier = Modifier.width(FitSpacing.m))
                    Text(
                        text = bullet,
                        color = fitTextPrimary,
                        style = FitType.body,
                    )
                }
            }

            // spacedBy also puts a gap on each side of this spacer, so the space above the button
            // is m + s + m.
            Spacer(modifier = Modifier.height(FitSpacing.s))

            // Keyed on scope, sheetState and onDismiss, so the same click lambda is reused across
            // recompositions, and a new onDismiss gets a new lambda instead of the old one being
            // called.
            val onGotIt: () -> Unit = remember(scope, sheetState, onDismiss) {
                {
                    // invokeOnCompletion fires whether hide() finishes or is cancelled, so
                    // onDismiss runs exactly once per tap and only after the hide job ends,
                    // letting the slide-down animation play out first.
                    scope.launch { sheetState.hide() }.invokeOnCompletion {
                        onDismiss()
                    }
                    // Ends the lambda with Unit so it returns Unit rather than the handle from
                    // invokeOnCompletion.
                    Unit
                }
            }
            PrimaryButton(
                text = "Got it",
                onClick = onGotIt,
            )
        }
    }
}
