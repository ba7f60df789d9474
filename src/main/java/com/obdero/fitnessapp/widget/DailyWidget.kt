/*
 * Draws a home-screen widget that sums up the day: a step percentage over a ring, the step count,
 * water drunk against its goal with a bar, the streak in days, and a button that runs
 * AddGlassAction. provideGlance takes one snapshot, then passes it into liveSnapshot inside the
 * composition. The returned snap supplies both the theme colors and the state. The state either
 * shows the signed-out view or hands its Today fields to DailyContent.
 */
package com.obdero.fitnessapp.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.LinearProgressIndicator
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

/**
 * Daily summary: a step-progress ring beside the water bar, the streak and the
 * one-tap + glass button.
 */
class DailyWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The snapshot is taken once per provideGlance call and reused as liveSnapshot's second
        // argument on every recomposition.
        val initial = snapshot(context)
        provideContent {
            val snap = liveSnapshot(context, initial)
            FitNowWidgetTheme(snap.colors) {
                WidgetSurface {
                    // Binding state with val lets the is-check smart-cast it to WidgetState.Today
                    // for DailyContent.
                    when (val state = snap.state) {
                        WidgetState.SignedOut -> SignedOut()
                        is WidgetState.Today -> DailyContent(state)
                    }
                }
            }
        }
    }

    @Composable
    private fun DailyContent(state: WidgetState.Today) {
        // label and strong are shared by several Texts below; their colors come from GlanceTheme,
        // so they follow the palette FitNowWidgetTheme supplies.
        val label = TextStyle(
            color = GlanceTheme.colors.onSurfaceVariant,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
        val strong = TextStyle(
            color = GlanceTheme.colors.onSurface,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        // Vertical centering keeps the ring column and the water column level across the widget's
        // full height.
        Row(
            modifier = GlanceModifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // ── Steps ring ──
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Box stacks its children, so the percentage Text is drawn centered on top of the
                // ring.
                Box(contentAlignment = Alignment.Center) {
                    StepsRing(state, sizeDp = 76)
                    // toInt truncates rather than rounds: a stepsProgress of 0.456 gives 45.6,
                    // then 45, shown as 45%.
                    Text(
                        text = "${(state.stepsProgress * 100).toInt()}%",
                        style = TextStyle(
                            color = GlanceTheme.colors.onSurface,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                }
                Spacer(GlanceModifier.height(4.dp))
                Text("${state.steps.grouped()} steps", style = label, maxLines = 1)
            }

            // The steps column keeps its natural width, and the right column's defaultWeight takes
            // whatever remains after this 14dp gap.
            Spacer(GlanceModifier.width(14.dp))

            // ── Water + streak + CTA ──
            Column(modifier = GlanceModifier.defaultWeight()) {
                Text("WATER", style = label)
                // maxLines = 1 stops a long figure from wrapping and pushing the bar and button
                // down.
                Text(
                    "${state.waterMl.grouped()} / ${state.waterGoalMl.grouped()} ml",
                    style = strong, maxLines = 1,
                )
                Spacer(GlanceModifier.height(6.dp))
                // progress is read as a fraction, so a waterProgress of 0.5 fills half the bar.
                LinearProgressIndicator(
                    progress = state.waterProgress,
                    modifier = GlanceModifier.fillMaxWidth().height(6.dp),
                    color = GlanceTheme.colors.tertiary,
                    backgroundColor = GlanceTheme.colors.surfaceVariant,
                )
                Spacer(GlanceModifier.height(8.dp))
                Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Tapping this pill runs the AddGlassAction callback with an empty parameter
                    // set. The whole padded Box is the tap target, not only the text.
                    Box(
                        modifier = GlanceModifier
                            .background(GlanceTheme.colors.primary)
                            .cornerRadius(16.dp)
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                            .clickable(actionRunCallback<AddGlassAction>(actionParametersOf())),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "+ glass",
                            style = TextStyle(color = GlanceTheme.colors.onPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold),
                        )
                    }
                    // This weighted spacer absorbs the row's free width, which pushes the streak
                    // column against the right edge.
                    Spacer(GlanceModifier.defaultWeight())
                    Column(horizontalAlignment = Alignment.End) {
                        Text("🔥 ${state.streakDays}", style = strong)
                        Text("day streak", style = label)
                    }
                }
            }
        }
    }
}
