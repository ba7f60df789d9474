package com.obdero.fitnessapp.tips

import androidx.compose.foundation.clickable
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.RichTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitSurfaceElevated
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

// Delay after an anchor enters composition before it asks the controller for the shared slot.
private const val TIP_DELAY_MS = 700L

/** Shares the active [FeatureTipsController] with every [FeatureTipAnchor] below the provider. */
val LocalFeatureTips = staticCompositionLocalOf<FeatureTipsController?> { null }

/**
 * Attaches a feature tip to whatever composable is in [content]. Shortly after the anchor
 * appears, the tip is shown as an anchored rich tooltip if the controller grants it the slot;
 * tapping the tooltip or its action dismisses it.
 *
 * It renders as an overlay anchored to [content], so it never shifts layout. Every anchor
 * shares [LocalFeatureTips], and [FeatureTipsController] decides which anchor may show its tip.
 *
 * Pass the exact [FeatureTip] the target element renders — it is this anchor's identity.
 * A missing provider degrades to plain content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeatureTipAnchor(
    tip: FeatureTip,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val controller = LocalFeatureTips.current
    // A persistent tooltip has no timeout, so it stays up until dismissed.
    val tooltipState = rememberTooltipState(isPersistent = true)

    // When this tip gains the shared slot, hold it on screen until the user dismisses it;
    // only then release the slot.
    LaunchedEffect(tip, controller) {
        // Without a provider no tip is shown and only the content renders.
        val owner = controller ?: return@LaunchedEffect
        // If the anchor leaves composition within this delay, the effect is cancelled before it
        // asks for the slot.
        delay(TIP_DELAY_MS)
        // The controller grants the slot to one tip at a time. A refused anchor does not retry
        // until tip or controller changes and restarts this effect.
        if (!owner.tryShow(tip)) return@LaunchedEffect
        try {
            tooltipState.show()
            // Suspends until the tooltip is hidden by any route: tapping it, the action button or
            // a dismiss request. The finally block then frees the slot, and it also runs on
            // cancellation.
            snapshotFlow { tooltipState.isVisible }.first { !it }
        } finally {
            owner.dismiss(tip)
        }
    }

    // Release the slot if the anchor leaves composition while its tip is showing.
    DisposableEffect(tip, controller) {
        onDispose { controller?.dismiss(tip) }
    }

    // With enableUserInput off, taps or long presses on the anchor never open the tooltip, so it
    // appears only through the controller.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(
            if (tip.above) TooltipAnchorPosition.Above else TooltipAnchorPosition.Below
        ),
        tooltip = {
            RichTooltip(
                modifier = Modifier.clickable { tooltipState.dismiss() },
                caretShape = TooltipDefaults.caretShape(),
                colors = TooltipDefaults.richTooltipColors(
                    containerColor = fitSurfaceElevated,
                    contentColor = fitTextPrimary,
                    actionContentColor = fitAccent,
                ),
                action = {
                    TextButton(onClick = { tooltipState.dismiss() }) { Text("Got it") }
                },
            ) {
                Text(tip.text, style = FitType.body)
            }
        },
        state = tooltipState,
        modifier = modifier,
        onDismissRequest = { tooltipState.dismiss() },
        focusable = false,
        enableUserInput = false,
        hasAction = true,
        content = content,
    )
}
