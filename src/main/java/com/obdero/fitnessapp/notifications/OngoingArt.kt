package com.obdero.fitnessapp.notifications

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.obdero.fitnessapp.R
import com.obdero.fitnessapp.achievement.AchievementRarity
import com.obdero.fitnessapp.data.Achievement

/**
 * Builds the bitmaps the ongoing workout notification and the achievement notifications need:
 *
 *  - [progressRing] — a circular step-progress ring.
 *  - [activityBadge] — a status-color disc with the steps icon, for the large-icon slot.
 *  - [achievementBadge] / [buildAchievementArt] — rarity-tinted shield badge and card.
 *
 * Drawn with plain Canvas/Bitmap and cached, so repeated notification updates reuse them.
 */
object OngoingArt {

    private const val BADGE_DP = 48
    private const val RING_DP = 60

    // Last full ring, rebuilt only when the percent changes.
    private var ring: Pair<Int, Bitmap>? = null
    // Accent-varying art, cached once per running/paused state.
    private val badges = HashMap<Boolean, Bitmap>()

    /**
     * Circular progress ring for [percent] (0–100): a full track plus an arc starting at the top.
     * Nothing but the track is drawn when [percent] is not positive.
     */
    @Synchronized
    fun progressRing(context: Context, percent: Int): Bitmap {
        // Single-entry cache keyed by the raw percent, so 100 and 150 are cached separately even
        // though both draw a full ring.
        ring?.let { (p, bmp) -> if (p == percent) return bmp }

        val density = context.resources.displayMetrics.density
        val size = (RING_DP * density).toInt()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val stroke = size * 0.10f
        // Inset by half the stroke so the stroke stays inside the bitmap; at 60dp and density 2.0,
        // size is 120, stroke 12 and bounds 6..114.
        val bounds = RectF(stroke / 2f, stroke / 2f, size - stroke / 2f, size - stroke / 2f)

        val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = stroke
            strokeCap = Paint.Cap.ROUND
        }
        arc.color = ContextCompat.getColor(context, R.color.notif_ring_track)
        canvas.drawArc(bounds, 0f, 360f, false, arc)
        arc.color = ContextCompat.getColor(context, R.color.notif_ring)
        if (percent > 0) {
            // Sweep starts at 12 o'clock (-90°) and is clamped to a full turn; percent 25 sweeps
            // 90°.
            canvas.drawArc(bounds, -90f, 360f * percent.coerceAtMost(100) / 100f, false, arc)
        }

        // Replaces the previous entry; callers may still hold the older bitmap.
        ring = percent to bmp
        return bmp
    }

    /**
     * Solid disc in [color] showing the running/paused state (dimmed when paused), with the steps
     * icon inset in white. Cached per running/paused state so trivial updates reuse it.
     */
    @Synchronized
    fun activityBadge(context: Context, paused: Boolean, color: Int): Bitmap {
        // The key is only [paused], so a different [color] keeps the cached disc until
        // clearAccentArt drops it.
        badges[paused]?.let { return it }

        val size = px(context, BADGE_DP)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            alpha = if (paused) 120 else 255
        }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, fill)
        drawIcon(context, canvas, R.drawable.ic_stat_steps, size, 0.22f)

        badges[paused] = bmp
        return bmp
    }

    /** Drops the cached accent-varying art so it redraws with the current colors. */
    @Synchronized
    fun clearAccentArt() {
        badges.clear()
    }

    /** Small shield badge for the achievement notification's large-icon slot, cached per achievement. */
    @Synchronized
    fun achievementBadge(context: Context, achievement: Achievement): Bitmap {
        // clearAccentArt leaves this cache alone, so a badge stays cached for the life of this
        // object.
        iconCache[achievement.id]?.let { return it }
        // Fixed pixel size, not scaled by density, so r is 58.88 px.
        val size = 128
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        drawMedal(context, Canvas(bmp), achievement, cx = size / 2f, cy = size / 2f, r = size * 0.46f)
        iconCache[achievement.id] = bmp
        return bmp
    }

    /**
     * Achievement card for the big-picture slot: a rounded, rarity-tinted diagonal gradient with
     * the shield badge centered. [style] selects the look; only STANDARD exists.
     */
    @Synchronized
    fun buildAchievementArt(
        context: Context,
        achievement: Achievement,
        style: ArtStyle = ArtStyle.STANDARD,
    ): Bitmap = when (style) {
        ArtStyle.STANDARD -> {
            // Computed once per achievement and reused.
            artCache[achievement.id]?.let { return it }
            // Fixed 256×192 px with a 28 px corner radius; the medal radius is 69.12 px.
            val w = 256; val h = 192
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            val rim = AchievementRarity.of(achievement.id).rimArgb.toInt()
            val grad = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(),
                    withAlpha(rim, 0x55), withAlpha(rim, 0xCC), Shader.TileMode.CLAMP)
            }
            canvas.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), 28f, 28f, grad)
            drawMedal(context, canvas, achievement, cx = w / 2f, cy = h / 2f, r = h * 0.36f)
            artCache[achievement.id] = bmp
            bmp
        }
    }

    enum class ArtStyle { STANDARD }

    // Composed cards (STANDARD style) and badge icons, keyed by achievement id.
    private val artCache = HashMap<Long, Bitmap>()
    private val iconCache = HashMap<Long, Bitmap>()

    /** A shield-crest badge tinted with the [achievement]'s rarity color, its category icon inset in white. */
    private fun drawMedal(context: Context, canvas: Canvas, achievement: Achievement, cx: Float, cy: Float, r: Float) {
        val rim = AchievementRarity.of(achievement.id).rimArgb.toInt()

        // Shield (heater) silhouette: flat-ish top, V-point at the bottom.
        val shield = Path().apply {
            moveTo(cx, cy - r)
            lineTo(cx + r * 0.86f, cy - r * 0.62f)
            lineTo(cx + r * 0.80f, cy + r * 0.20f)
            quadTo(cx + r * 0.62f, cy + r * 0.78f, cx, cy + r)
            quadTo(cx - r * 0.62f, cy + r * 0.78f, cx - r * 0.80f, cy + r * 0.20f)
            lineTo(cx - r * 0.86f, cy - r * 0.62f)
            close()
        }
        canvas.drawPath(shield, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = rim })
        // Inner field a shade darker so the white icon pops.
        canvas.save(); canvas.scale(0.80f, 0.80f, cx, cy)
        canvas.drawPath(shield, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = darker(rim) })
        canvas.restore()

        val iconRes = when (achievement.category) {
            "Workouts" -> R.drawable.ic_badge_dumbbell
            "Streaks" -> R.drawable.ic_stat_flame
            else -> R.drawable.ic_stat_steps
        }
        // mutate() keeps setTint from changing other drawables loaded from the same resource; if
        // the drawable is null, no icon is drawn.
        ContextCompat.getDrawable(context, iconRes)?.mutate()?.let { d ->
            val s = r * 0.48f
            // Icon square with a half-side of 0.48r, truncated to whole pixels.
            d.setBounds((cx - s).toInt(), (cy - s).toInt(), (cx + s).toInt(), (cy + s).toInt())
            d.setTint(Color.WHITE)
            d.draw(canvas)
        }
    }

    private fun drawIcon(context: Context, canvas: Canvas, res: Int, size: Int, insetFraction: Float) {
        ContextCompat.getDrawable(context, res)?.mutate()?.let { d ->
            val inset = (size * insetFraction).toInt()
            d.setBounds(inset, inset, size - inset, size - inset)
            d.setTint(Color.WHITE)
            d.draw(canvas)
        }
    }

    /**
     * Keeps the RGB and replaces the alpha; rim 0xFF3366AA with alpha 0x55 gives 0x553366AA.
     */
    private fun withAlpha(argb: Int, alpha: Int) = (alpha shl 24) or (argb and 0x00FFFFFF)

    // Opaque color with each channel scaled to 60%.
    private fun darker(argb: Int): Int {
        // Integer math truncates, and the source alpha is dropped so the result is always opaque;
        // a channel of 0xFF becomes 0x99 (153).
        val r = (argb shr 16 and 0xFF) * 6 / 10
        val g = (argb shr 8 and 0xFF) * 6 / 10
        val b = (argb and 0xFF) * 6 / 10
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    private fun px(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density).toInt()
}
