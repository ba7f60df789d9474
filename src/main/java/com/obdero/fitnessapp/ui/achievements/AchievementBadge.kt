/*
 * Draws one achievement medallion inside a square Box of the given size, layering an optional
 * rarity-coloured glow, the catalog's badge image and an optional padlock chip. The unlocked flag
 * drives all locked styling: the image is desaturated through the shared greyscale filter and
 * drawn at 55% alpha. The glow is drawn only for unlocked badges, but its padding inset applies
 * whenever glow is set.
 */
package com.obdero.fitnessapp.ui.achievements

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.achievement.AchievementCatalog
import com.obdero.fitnessapp.achievement.AchievementRarity
import com.obdero.fitnessapp.ui.theme.FitSurfaceElevated
import com.obdero.fitnessapp.ui.theme.FitTextSecondary

/**
 * Saturation 0 strips all colour, so one filter built once serves every locked badge.
 */
private val greyscale = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })

/**
 * The PNG medallion for one achievement. Earned = full colour; locked =
 * greyscale + dim + a padlock, so the wall reads at a glance.
 */
@Composable
fun AchievementBadge(
    achievementId: Long,
    unlocked: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    showLock: Boolean = true,
    glow: Boolean = false,
) {
    // Rarity rim colours a soft glow behind earned badges.
    val rim = Color(AchievementRarity.of(achievementId).rimArgb)
    // Children draw in declaration order, so the glow sits behind the image and the lock chip on
    // top.
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        if (glow && unlocked) {
            Canvas(Modifier.fillMaxSize()) {
                // At the default 48dp the radius is 0.62 × 48 ≈ 29.8dp, past the box's 24dp
                // half-width, so the fade reaches toward the corners.
                drawCircle(
                    brush = Brush.radialGradient(listOf(rim.copy(alpha = 0.45f), Color.Transparent)),
                    radius = 0.62f * this.size.minDimension,
                )
            }
        }
        // With glow and 48dp, padding of 5.76dp per side shrinks the image to about 36.5dp,
        // leaving a ring for the glow.
        Image(
            painter = painterResource(id = AchievementCatalog.badge(achievementId)),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().padding(if (glow) size * 0.12f else 0.dp),
            alpha = if (unlocked) 1f else 0.55f,
            colorFilter = if (unlocked) null else greyscale,
        )
        if (!unlocked && showLock) {
            // At 48dp the chip is about 18.2dp wide, holding an icon of about 10.6dp.
            Box(
                modifier = Modifier.align(Alignment.BottomEnd)
                    .size(size * 0.38f)
                    .clip(CircleShape)
                    .background(FitSurfaceElevated),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.22f),
                    tint = FitTextSecondary,
                )
            }
        }
    }
}
