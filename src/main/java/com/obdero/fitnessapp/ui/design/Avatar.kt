package com.obdero.fitnessapp.ui.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obdero.fitnessapp.levels.AvatarFrame
import com.obdero.fitnessapp.levels.AvatarGeometry
import com.obdero.fitnessapp.levels.AvatarShape
import com.obdero.fitnessapp.levels.FrameTier
import com.obdero.fitnessapp.levels.LevelBadge
import com.obdero.fitnessapp.levels.rememberAvatarShape
import com.obdero.fitnessapp.profile.ProfilePhoto
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitOnAccent
import com.obdero.fitnessapp.ui.theme.FitType

/**
 * The profile avatar: the user's face photo, center-cropped, rendered in the
 * profile's currently selected [shape]. With no photo it degrades to a flat
 * accent circle-or-shape carrying the initial of [name] in the on-accent
 * colour.
 *
 * The shape is resolved in this order: explicit [shape] param → the
 * [com.obdero.fitnessapp.data.AppSettings.avatarShape] surfaced via
 * [LocalAppSettings].
 *
 * [photoJpeg] is the raw stored bytes, decoded once per (bytes, pixel-size)
 * and cached by Compose for the composable's lifetime.
 *
 * Optional [frame] draws a [FrameTier] ring around the avatar, and [level]
 * overlays the player's level badge on the bottom-end. Both are sized
 * relative to [size] via [AvatarGeometry] and default to off.
 */
@Composable
fun Avatar(
    name: String,
    photoJpeg: ByteArray?,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    contentDescription: String = "Profile",
    onClickLabel: String? = null,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    shape: AvatarShape = LocalAppSettings.current.avatarShape,
    frame: FrameTier? = null,
    level: Int? = null,
) {
    val tap = rememberHapticClick()
    val density = LocalDensity.current
    // This is the target size passed to the decoder. For example, 40dp at density 2.75 rounds to
    // 110px.
    val px = with(density) { size.roundToPx() }
    // Kotlin arrays compare by identity, so a new ByteArray with the same content decodes again,
    // while bytes changed in place inside the same array are not picked up. A change in density or
    // size also redecodes, because px is a key.
    val photo = remember(photoJpeg, px) {
        // Null bytes or a failed decode both leave photo null, which shows the initial fallback.
        photoJpeg?.let { ProfilePhoto.decodeForDisplay(it, px)?.asImageBitmap() }
    }
    val clip = rememberAvatarShape(shape)
    // Without a frame, the outer box is exactly the avatar size, so the layout footprint grows
    // only when a frame is drawn.
    val frameSize = if (frame != null) AvatarGeometry.frameSize(size.value).dp else size

    // The frame Box centers the avatar disc; the avatar itself is top-aligned
    // inside so the badge can hang off its exact bottom-end corner, not the
    // (shape-inset) bottom of the frame ring.
    Box(modifier = modifier.size(frameSize), contentAlignment = Alignment.Center) {
        if (frame != null) {
            AvatarFrame(
                tier = frame,
                shape = shape,
                size = frameSize,
            )
        }
        // This box matches the avatar size exactly, so BottomEnd below means the avatar's own
        // corner, not the frame's.
        Box(modifier = Modifier.size(size), contentAlignment = Alignment.TopStart) {
            Box(
                modifier = Modifier
                    .size(size)
                    .clip(clip)
                    .background(FitAccent)
                    .then(
                        if (onClick != null) {
                            // combinedClickable gives a single tap (→ onClick)
                            // and an optional long-press.
                            Modifier.combinedClickable(
                                onClickLabel = onClickLabel,
                                role = Role.Button,
                                onLongClickLabel = if (onLongClick != null) "View photo" else null,
                                onLongClick = onLongClick?.let { fn -> tap(fn) },
                                onClick = tap(onClick),
                            )
                        } else {
                            // With no onClick, the avatar gets no click handling and no Button
                            // role, only its description.
                            Modifier
                        },
                    )
                    .semantics { this.contentDescription = contentDescription },
                contentAlignment = Alignment.Center,
            ) {
                if (photo != null) {
                    Image(
                        bitmap = photo,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // A blank or empty name gives "?". Leading spaces are dropped, so " ada" gives
                    // "A".
                    val initial = name.trim().firstOrNull()?.uppercase() ?: "?"
                    // The font scales with size: at 40dp, the text is 16.8sp on a 20sp line. These
                    // are sp units, so the user's font scale can still enlarge the text beyond the
                    // avatar.
                    Text(
                        text = initial,
                        color = FitOnAccent,
                        style = FitType.h3.copy(
                            fontSize = (size.value * 0.42f).sp,
                            lineHeight = (size.value * 0.50f).sp,
                        ),
                    )
                }
            }
            if (level != null) {
                // The offset is 12% of the badge size. A 16dp badge, for example, is pushed about
                // 1.9dp right and down.
                val badge = AvatarGeometry.badgeSize(size.value).dp
                // Nudge the badge slightly past the bottom-end corner.
                LevelBadge(
                    level = level,
                    size = badge,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .offset(x = badge * 0.12f, y = badge * 0.12f),
                )
            }
        }
    }
}

/**
 * Full-screen viewer for a profile photo. The photo is shown square at 80% of
 * the width, center-cropped and clipped to the avatar shape from
 * [LocalAppSettings]; tapping anywhere dismisses the dialog. Nothing is shown
 * if the bytes can't be decoded.
 */
@Composable
fun PhotoViewer(
    photoJpeg: ByteArray,
    onDismiss: () -> Unit,
) {
    val photo = remember(photoJpeg) {
        // A fixed 512px decode is used whatever the screen size. The crop below fills the square
        // from it.
        ProfilePhoto.decodeForDisplay(photoJpeg, 512)?.asImageBitmap()
    }
    // If decoding fails, no dialog is composed at all.
    if (photo == null) return
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // With the platform default width turned off, this box can cover the whole window. The
        // Image adds no click handler, so a tap on the photo itself also dismisses.
        androidx.compose.foundation.layout.Box(
            modifier = androidx.compose.ui.Modifier
                .fillMaxSize()
                .clickable(
                    onClickLabel = "Close",
                    onClick = onDismiss,
                ),
            contentAlignment = androidx.compose.ui.Alignment.Center,
        ) {
            Image(
                bitmap = photo,
                contentDescription = "Profile photo",
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth(0.80f)
                    .aspectRatio(1f)
                    .clip(
                        com.obdero.fitnessapp.levels.rememberAvatarShape(
                            LocalAppSettings.current.avatarShape,
                        ),
                    ),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
