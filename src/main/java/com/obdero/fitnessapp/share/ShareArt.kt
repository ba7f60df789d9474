package com.obdero.fitnessapp.share

import android.content.Context
import android.graphics.Bitmap

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

import com.obdero.fitnessapp.R
import com.obdero.fitnessapp.achievement.AchievementCatalog

/**
 * The app's two pieces of share art as ready-to-draw bitmaps: the app icon and the achievement
 * badges. Returns null rather than throwing if a resource is missing, so a broken asset can't crash
 * an export.
 */
object ShareArt {
    /** The app's icon at [sizePx], or null if it can't be decoded. */
    fun appIcon(context: Context, sizePx: Int = 512): Bitmap? = runCatching {
        // The drawable is drawn into a sizePx square bitmap. A missing resource, or a size of zero
        // or less, throws, and runCatching turns that into null.
        ContextCompat.getDrawable(context, R.drawable.theodu_app_icon)?.toBitmap(sizePx, sizePx)
    }.getOrNull()

    /** The badge for [achievementId] at [sizePx], or null if it can't be decoded. */
    fun badge(context: Context, achievementId: Long, sizePx: Int = 512): Bitmap? = runCatching {
        // Same null-on-failure rule as appIcon, for the badge resource looked up from the
        // achievement id.
        ContextCompat.getDrawable(context, AchievementCatalog.badge(achievementId))?.toBitmap(sizePx, sizePx)
    }.getOrNull()
}
