/*
 * Builds the home-screen widget's data. load reads today's steps, water and streak from the
 * signed-in session on the IO dispatcher and wraps them in WidgetState.Today, or returns SignedOut
 * when there is no session. ring separately renders a progress ring bitmap, sharing no state with
 * load.
 */
package com.obdero.fitnessapp.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.obdero.fitnessapp.FitnessApplication
import com.obdero.fitnessapp.goal.activeStreakDays
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/** Resolves the widget's Today snapshot from the signed-in session, or [WidgetState.SignedOut]. */
internal object WidgetData {

    /**
     * Used when today's non-custom goals hold no "steps" goal or its target is null.
     */
    private const val DEFAULT_STEPS_GOAL = 5_000

    suspend fun load(context: Context): WidgetState = withContext(Dispatchers.IO) {
        val app = context.applicationContext as FitnessApplication
        val session = app.signedInSession() ?: return@withContext WidgetState.SignedOut

        // Raw repository reads from the signed-in session; custom goals are ignored.
        val goals = session.goalRepository.goalsForToday().filter { !it.isCustom }
        val totals = session.activityTotalsRepository.current()
        val today = LocalDate.now()

        val stepsToday = totals.stepsOn(today)
        val stepsGoal = goals.firstOrNull { it.type == "steps" }
            ?.targetValue?.toInt() ?: DEFAULT_STEPS_GOAL
        val waterMl = session.hydrationRepository.getTodayTotalMl().toInt()
        val waterGoalMl = session.waterGoalRepository.current().todayMl
        val glassSizeMl = app.settingsRepository.current().glassSizeMl
        // first() takes the flow's first emitted value and stops collecting, so load suspends
        // until a streak value arrives.
        val stats = session.goalRepository.observeStreak().first()
        WidgetState.Today(
            steps = stepsToday,
            stepsGoal = stepsGoal,
            waterMl = waterMl,
            waterGoalMl = waterGoalMl,
            glassSizeMl = glassSizeMl,
            streakDays = stats.activeStreakDays(),
        )
    }

    /**
     * A square, anti-aliased ring bitmap: a full [trackColor] circle with a [progressColor] arc
     * swept clockwise from 12 o'clock, drawn at exactly [sizePx] square.
     */
    fun ring(
        progress: Float,
        trackColor: Int,
        progressColor: Int,
        sizePx: Int,
        strokePx: Float,
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Insetting by half the stroke plus one pixel keeps the stroke inside the bitmap: sizePx
        // 100 and strokePx 10 give inset 6, so the oval spans 6..94 and the stroke's outer edge
        // 1..99.
        val inset = strokePx / 2f + 1f
        val arc = RectF(inset, inset, sizePx - inset, sizePx - inset)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            this.strokeWidth = strokePx
            strokeCap = Paint.Cap.ROUND
        }
        paint.color = trackColor
        canvas.drawArc(arc, 0f, 360f, false, paint)
        // Zero or negative progress draws only the track.
        if (progress > 0f) {
            paint.color = progressColor
            // Starting at -90° puts the arc's start at 12 o'clock; progress is clamped, so 0.25
            // sweeps 90° and 1.5 draws a full circle.
            canvas.drawArc(arc, -90f, 360f * progress.coerceIn(0f, 1f), false, paint)
        }
        return bitmap
    }
}
