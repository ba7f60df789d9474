/*
 * Lets the user pick a gallery image or take a camera photo, decodes it off the main thread, then
 * shows a full-screen dialog where they frame a square crop under a dimmed scrim with a hole in
 * the avatar's shape. Control runs from a sheet action to the picker or camera launcher, whose
 * result sets `source`. The `LaunchedEffect` keyed on `source` decodes that into `bitmap`, and a
 * non-null `bitmap` shows the crop dialog. Inside the dialog, `viewport` and `frame` are shared by
 * the size callback, the gesture handler, both canvases and the Use button. That button turns them
 * into a square in image pixels through `PhotoCrop.sourceSquare`. `finish` then clears the state
 * and deletes the camera file.
 */
package com.obdero.fitnessapp.ui.profile

import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obdero.fitnessapp.levels.rememberAvatarShape
import com.obdero.fitnessapp.profile.PhotoCrop
import com.obdero.fitnessapp.profile.ProfilePhoto
import com.obdero.fitnessapp.ui.design.ListRow
import com.obdero.fitnessapp.ui.design.LocalAppSettings
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.design.SecondaryButton
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitBackground
import com.obdero.fitnessapp.ui.theme.FitError
import com.obdero.fitnessapp.ui.theme.FitInfo
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitSurface
import com.obdero.fitnessapp.ui.theme.FitTextPrimary
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.ui.theme.FitType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Message passed to `onError` when a chosen or captured image fails to decode.
 */
const val PHOTO_ERROR = "Couldn't use that photo. Try another one."

/**
 * Only whether the sheet is open comes from the caller; the pending Uri and decoded bitmap live
 * here. `onCropped` gets the whole decoded bitmap plus the crop square's left, top and side in
 * that bitmap's pixels.
 */
@Composable
fun ProfilePhotoEditor(
    sheetOpen: Boolean,
    hasPhoto: Boolean,
    onDismissSheet: () -> Unit,
    onCropped: (Bitmap, Int, Int, Int) -> Unit,
    onRemove: () -> Unit,
    onError: (String) -> Unit,
    onBusy: (Boolean) -> Unit = {},
) {
    // Uri waiting to be decoded; it is the key of the decode effect, so each new value restarts
    // it.
    var source by remember { mutableStateOf<Uri?>(null) }
    // Decoded image; while non-null the crop dialog is shown.
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    val context = LocalContext.current
    // Resetting `source` to null means the next photo changes the effect key again, even if its
    // Uri equals the last one. The camera file is deleted on every reset, whether or not the
    // camera was used.
    fun finish() {
        source = null
        bitmap = null
        ProfilePhoto.cameraFile(context).delete()
    }

    // The picker returns null when the user backs out, and `source` is then left unchanged.
    val pickPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { picked -> if (picked != null) source = picked }
    // `TakePicture` reports only success; the image itself is in the file behind the Uri passed at
    // launch, so that same Uri becomes the source.
    val takePhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { taken -> if (taken) source = ProfilePhoto.cameraUri(context) }

    // One decode path for picked and captured photos, off the main thread.
    LaunchedEffect(source) {
        // The effect also runs after `finish` sets `source` to null; it stops here without
        // touching busy state.
        val uri = source ?: return@LaunchedEffect
        // The `onBusy(true)`/`onBusy(false)` pair surrounds the IO decode so the caller can show
        // progress.
        onBusy(true)
        val decoded = withContext(Dispatchers.IO) { decodeProfilePhoto(context, uri) }
        onBusy(false)
        // On a failed decode the user sees the error and no dialog opens.
        if (decoded == null) {
            onError(PHOTO_ERROR)
            finish()
        } else {
            bitmap = decoded
        }
    }

    // Each sheet action first asks the caller to close the sheet, then launches or removes.
    if (sheetOpen) {
        PhotoSheet(
            hasPhoto = hasPhoto,
            onChoose = {
                onDismissSheet()
                pickPhoto.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            },
            onTake = {
                onDismissSheet()
                // A device without any camera app throws; surface it instead of crashing.
                try {
                    // The camera app writes into the file behind this Uri, which `finish` later
                    // deletes.
                    takePhoto.launch(ProfilePhoto.cameraUri(context))
                } catch (e: ActivityNotFoundException) {
                    onError("No camera app found")
                }
            },
            onRemove = {
                onDismissSheet()
                onRemove()
            },
            onDismiss = onDismissSheet,
        )
    }

    // Cancel and Use both call `finish`, which clears `bitmap` and so removes the dialog on the
    // next composition.
    bitmap?.let { photo ->
        PhotoCropDialog(
            image = photo,
            onCancel = ::finish,
            onUse = { left, top, size ->
                onCropped(photo, left, top, size)
                finish()
            },
        )
    }
}

/**
 * Bottom sheet offering choose, take, and (conditionally) remove actions, each forwarded as a
 * callback.
 */
@Composable
private fun PhotoSheet(
    hasPhoto: Boolean,
    onChoose: () -> Unit,
    onTake: () -> Unit,
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
) {
    // `skipPartiallyExpanded` opens the sheet straight to full height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = FitBackground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = FitSpacing.screenSide)
                .padding(bottom = FitSpacing.xxl),
            verticalArrangement = Arrangement.spacedBy(FitSpacing.s),
        ) {
            Text(
                text = "Profile photo",
                color = FitTextPrimary,
                style = FitType.h3,
            )
            Spacer(Modifier.height(FitSpacing.xs))
            ListRow(
                icon = Icons.Outlined.PhotoLibrary,
                iconTint = FitAccent,
                title = "Choose photo",
                onClick = onChoose,
                trailing = { DetailChevron() },
            )
            ListRow(
                icon = Icons.Outlined.PhotoCamera,
                iconTint = FitInfo,
                title = "Take photo",
                onClick = onTake,
                trailing = { DetailChevron() },
            )
            // Removing only makes sense when a photo exists, so the row is hidden otherwise.
            if (hasPhoto) {
                ListRow(
                    icon = Icons.Outlined.DeleteOutline,
                    iconTint = FitError,
                    title = "Remove photo",
                    onClick = onRemove,
                    trailing = { DetailChevron() },
                    trailingTint = FitError,
                )
            }
        }
    }
}

/**
 * Drag + pinch crop over the shape the avatar is rendered in,
 * so what you frame is what you get.
 */
@Composable
private fun PhotoCropDialog(
    image: Bitmap,
    onCancel: () -> Unit,
    onUse: (left: Int, top: Int, size: Int) -> Unit,
) {
    // Converted once per bitmap, not on every recomposition.
    val picture = remember(image) { image.asImageBitmap() }
    // The state holders themselves are kept, not just delegated values, so the gesture handler
    // reads and writes the same viewport and frame the canvases and Use button see.
    val viewportState = remember { mutableStateOf<PhotoCrop.Viewport?>(null) }
    val frameState = remember { mutableStateOf<PhotoCrop.Frame?>(null) }
    var viewport by viewportState
    var frame by frameState
    // Margin on each side of the crop shape: a 1080×1600 px box with a 48 px inset gives a
    // diameter of 1080 − 96 = 984.
    val inset = with(LocalDensity.current) { FitSpacing.xxl.toPx() }
    val avatarShape = rememberAvatarShape(LocalAppSettings.current.avatarShape)

    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            Text(
                text = "Move and scale",
                color = Color.White,
                style = FitType.h3,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(FitSpacing.l),
            )
            // Takes all height left between the title and the button row, so its size defines the
            // viewport.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .semantics { contentDescription = "Photo crop. Drag to move, pinch to zoom." }
                    .onSizeChanged { size ->
                        val viewportFor = PhotoCrop.Viewport(
                            size.width.toFloat(),
                            size.height.toFloat(),
                            minOf(size.width, size.height) - 2f * inset,
                        )
                        // Runs on first layout and on every resize.
                        viewport = viewportFor
                        // With no frame yet, `PhotoCrop.initial` creates one; otherwise the user's
                        // frame is kept but clamped to the new viewport.
                        frame = frame?.let {
                            PhotoCrop.clamp(it, image.width, image.height, viewportFor)
                        } ?: PhotoCrop.initial(image.width, image.height, viewportFor)
                    }
                    .pointerInput(image, PhotoCropGestureHandler(image, viewportState, frameState)),
            ) {
                // Draws the bitmap at the frame's offset, scaled by `frame.scale`: a 2000 px wide
                // image at scale 0.5 is drawn 1000 px wide.
                Canvas(Modifier.fillMaxSize()) {
                    // Nothing is drawn until `onSizeChanged` has produced a frame.
                    val current = frame ?: return@Canvas
                    drawImage(
                        image = picture,
                        dstOffset = IntOffset(current.left.toInt(), current.top.toInt()),
                        dstSize = IntSize(
                            (image.width * current.scale).toInt(),
                            (image.height * current.scale).toInt(),
                        ),
                    )
                }
                // Scrim with a true hole punched in the avatar shape, on an
                // offscreen layer so the hole composites as transparency.
                Canvas(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
                ) {
                    // The outline is built at the origin in a diameter-sized square and is moved
                    // into place below.
                    val port = viewport ?: return@Canvas
                    val outline = avatarShape.createOutline(
                        Size(port.diameter, port.diameter),
                        layoutDirection,
                        this,
                    )
                    // Dims the whole area; the shape is then cleared out of this layer.
                    drawRect(Color.Black.copy(alpha = 0.55f))
                    // Centres the shape: width 1080 and diameter 984 give (1080 − 984) / 2 = 48.
                    val translateX = (size.width - port.diameter) / 2f
                    val translateY = (size.height - port.diameter) / 2f
                    drawContext.transform.translate(translateX, translateY)
                    try {
                        // `BlendMode.Clear` erases the scrim's pixels inside the shape; because
                        // the layer is offscreen, this leaves transparency showing the photo, not
                        // black.
                        drawOutline(outline, Color.Transparent, blendMode = BlendMode.Clear)
                        // Thin white border so the crop edge stays visible on light photos.
                        drawOutline(
                            outline,
                            Color.White.copy(alpha = 0.9f),
                            style = Stroke(width = 2.dp.toPx()),
                        )
                    } finally {
                        // Undoing the translation in `finally` returns the shared draw transform
                        // to its prior state even if drawing throws.
                        drawContext.transform.translate(-translateX, -translateY)
                    }
                }
            }
            // Cancel and Use split the row equally through equal weights.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(FitSurface)
                    .padding(FitSpacing.l),
                horizontalArrangement = Arrangement.spacedBy(FitSpacing.m),
                verticalAlignment = Alignment.Top,
            ) {
                SecondaryButton(
                    text = "Cancel",
                    onClick = onCancel,
                    modifier = Modifier.weight(1f),
                    color = FitTextSecondary,
                )
                // Does nothing until the first layout has set both viewport and frame.
                PrimaryButton(
                    text = "Use photo",
                    onClick = {
                        val port = viewport
                        val current = frame
                        if (port != null && current != null) {
                            // `sourceSquare` maps the on-screen frame and viewport back to a
                            // square in the bitmap's pixel coordinates.
                            val (left, top, size) =
                                PhotoCrop.sourceSquare(current, image.width, image.height, port)
                            onUse(left, top, size)
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** The ">" at the end of a row that opens something. */
@Composable
private fun DetailChevron() {
    // Decorative, so it has no content description; the row title already names the action.
    androidx.compose.material3.Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
    )
}
