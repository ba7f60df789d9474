package com.obdero.fitnessapp.ui.share

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import com.obdero.fitnessapp.data.AccentColor
import com.obdero.fitnessapp.data.UserProfile
import com.obdero.fitnessapp.levels.AvatarBitmap
import com.obdero.fitnessapp.xp.LevelStatus

/** Renders the card avatar from the user's photo (or the rank-framed default). */
internal class AvatarRenderer(
    private val model: SharePreviewViewModel,
    private val profile: UserProfile?,
    private val status: LevelStatus,
) {
    // Renders off the main thread; any failure yields null.
    suspend fun render(): Bitmap? = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
        // Errors from reading settings or rendering both end as null.
        runCatching {
            // A seed of 0 is replaced with a fixed fallback colour.
            val accent = model.app.settingsRepository.current().accent.let {
                if (it.seed == 0L) AccentColor.LAVENDER.seed else it.seed
            }
            // A null profile passes a null photo and a null name.
            AvatarBitmap.render(
                model.app,
                profile?.photoJpeg,
                status.frame,
                Color(accent),
                256,
                profile?.fullName,
            )
        }.getOrNull()
    }
}
