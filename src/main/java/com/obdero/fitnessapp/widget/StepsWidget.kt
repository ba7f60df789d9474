/*
 * Draws a steps widget that follows live data. provideGlance reads one snapshot, then composes
 * from liveSnapshot seeded with it, applies the snapshot's colours and WidgetSurface, and branches
 * on the state. A Today state goes to StepsContent, which picks its layout from the size Glance
 * reports for this instance.
 */
package com.obdero.fitnessapp.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalSize
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

/**
 * Compact steps glance — the steps ring plus the step count and goal.
 * When narrow it shows a smaller ring and "of <goal>"; when wide it shows a
 * larger ring and the percentage of the goal reached.
 */
class StepsWidget : GlanceAppWidget() {

    /**
     * Exact makes Glance compose for each instance's real size, so LocalSize in StepsContent holds
     * that size and the WIDE_DP check follows resizing.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Read once before composition starts and given to liveSnapshot as its starting value, so
        // the first frame already has a state to show.
        val initial = snapshot(context)
        provideContent {
            val snap = liveSnapshot(context, initial)
            FitNowWidgetTheme(snap.colors) {
                WidgetSurface {
                    // SignedOut is matched as a single value and Today by type, which smart-casts
                    // state so StepsContent gets its fields.
                    when (val state = snap.state) {
                        WidgetState.SignedOut -> SignedOut()
                        is WidgetState.Today -> StepsContent(state)
                    }
                }
            }
        }
    }

    @Composable
    private fun StepsContent(state: WidgetState.Today) {
        // A widget 170 dp wide counts as wide and one 169 dp wide as narrow; this flag sets the
        // ring size, the spacer and the second line.
        val wide = LocalSize.current.width >= WIDE_DP.dp
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StepsRing(state, if (wide) 40 else 32)
            Spacer(modifier = GlanceModifier.width(if (wide) 10.dp else 8.dp))
            Column {
                Text(
                    text = state.steps.grouped(),
                    maxLines = 1,
                    style = TextStyle(
                        color = GlanceTheme.colors.onSurface,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
                // The percentage truncates, so a progress of 0.456 gives 45.6 and shows as 45%;
                // both forms format the goal with grouped().
                Text(
                    text = if (wide) {
                        "steps · ${(state.stepsProgress * 100).toInt()}% of ${state.stepsGoal.grouped()}"
                    } else {
                        "of ${state.stepsGoal.grouped()}"
                    },
                    maxLines = 1,
                    style = TextStyle(
                        color = GlanceTheme.colors.onSurfaceVariant,
                        fontSize = 11.sp,
                    ),
                )
            }
        }
    }

    private companion object {
        // Width in dp from which the larger ring and the percentage line are used.
        const val WIDE_DP = 170
    }
}
