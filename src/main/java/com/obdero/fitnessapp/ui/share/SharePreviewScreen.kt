/*
 * Renders the share card editor. Every view model flow is collected into Compose state, the drawn
 * card bitmap is shown in a frame with the card's aspect ratio, and each control below it calls
 * one view model setter, which in turn produces a new preview. Touches on the card are scaled from
 * view pixels to card pixels and sent either to the route, when inside the map area, or to the
 * photo, anywhere else. One-shot messages are taken from the view model, cleared at once and shown
 * in a snackbar. The touching flag, shared with awaitTouch, hides the readability warning while a
 * finger is on the card.
 */
package com.obdero.fitnessapp.ui.share

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.share.ColourSwatch
import com.obdero.fitnessapp.share.SessionQuote
import com.obdero.fitnessapp.share.ShareCardTheme
import com.obdero.fitnessapp.ui.design.FilterChips
import com.obdero.fitnessapp.ui.design.FitTextField
import com.obdero.fitnessapp.ui.design.LocalSnackbarHostState
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.design.SecondaryButton
import com.obdero.fitnessapp.ui.design.SectionHeader
import com.obdero.fitnessapp.ui.design.SegmentedTabs
import com.obdero.fitnessapp.ui.design.SwitchRow
import com.obdero.fitnessapp.ui.design.TextLink
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.ui.theme.fitWarning
import kotlinx.coroutines.launch

/** The accent and text colours offered for the classic session card; null is the card's own. */
private val ACCENTS = listOf(
    ColourSwatch("Mint", 0xFF4ADE9B.toInt()),
    ColourSwatch("Amber", 0xFFF5C451.toInt()),
    ColourSwatch("Orange", 0xFFFF6B3D.toInt()),
    ColourSwatch("Crimson", 0xFFE63946.toInt()),
)
/**
 * Offered only when the view model shows colours; a saved text colour whose ARGB isn't in this
 * list matches no swatch, so null is passed as the selected value.
 */
private val TEXTS = listOf(ColourSwatch("Ink", 0xFF111111.toInt()), ColourSwatch("Cream", 0xFFFFF4D6.toInt()))

/**
 * The share card preview on `share_card/{kind}/{id}`: the card as it will be shared, its
 * background (theme or photo, blur), style, colours, quote, date and avatar, then Share and Save.
 * Dragging on the card moves the photo, or pans and zooms the route inside the map.
 */
@Composable
fun SharePreviewScreen(viewModel: SharePreviewViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val snackbar = LocalSnackbarHostState.current
    // Each flow becomes Compose state, so any emission from the view model recomposes the parts of
    // the screen that read it.
    val preview by viewModel.preview.collectAsState()
    val hardToRead by viewModel.hardToRead.collectAsState()
    val theme by viewModel.theme.collectAsState()
    val photo by viewModel.photo.collectAsState()
    val blur by viewModel.blur.collectAsState()
    val style by viewModel.style.collectAsState()
    val colours by viewModel.colours.collectAsState()
    val hasQuote by viewModel.hasQuote.collectAsState()
    val showQuote by viewModel.showQuote.collectAsState()
    val sessionQuote by viewModel.sessionQuote.collectAsState()
    val customQuote by viewModel.customQuote.collectAsState()
    val quoteName by viewModel.quoteName.collectAsState()
    val quoteSigned by viewModel.quoteSigned.collectAsState()
    val showDate by viewModel.showDate.collectAsState()
    val hasAvatar by viewModel.hasAvatar.collectAsState()
    val showAvatar by viewModel.showAvatar.collectAsState()
    val hasRoute by viewModel.hasRoute.collectAsState()
    val routeView by viewModel.routeView.collectAsState()
    val busy by viewModel.busy.collectAsState()
    val message by viewModel.message.collectAsState()
    // Remembered across recompositions and handed to awaitTouch on every gesture on the card;
    // while it holds true the hard-to-read warning stays hidden.
    val touching = remember { mutableStateOf(false) }
    // Image-only system picker; a cancelled pick delivers a null uri, which is dropped, so the
    // current photo or theme stays.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let(viewModel::setPhoto)
    }

    // Shown in the screen's scope: clearing the message restarts this effect, which would cancel it.
    val scope = rememberCoroutineScope()
    LaunchedEffect(message) {
        val text = message ?: return@LaunchedEffect
        // The message is cleared before the snackbar shows, so the same text posted again is a
        // fresh change of key and shows again.
        viewModel.messageShown()
        scope.launch { snackbar.showSnackbar(text) }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(screenPadding),
        verticalArrangement = Arrangement.spacedBy(FitSpacing.M),
    ) {
        TopBar(title = "Share card", onBack = onBack)
        val card = preview
        // Card dimensions are in the card's own pixels: the width to height ratio shapes the
        // preview frame, and the width converts touch offsets.
        val cardWidth = viewModel.format.value.width
        val density = LocalDensity.current
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // A 200dp-wide frame of the card's shape; for example a 1080 by 1920 card gives a
            // ratio of 0.5625 and a frame about 356dp tall.
            val frame = Modifier.width(200.dp).aspectRatio(cardWidth / viewModel.format.value.height.toFloat())
            if (card == null) {
                // The placeholder takes the same frame, so the layout keeps its size while the
                // first bitmap is drawn.
                Text("Drawing the card…", style = FitType.body, color = fitTextSecondary, modifier = frame)
            } else {
                Image(
                    card.bitmap.asImageBitmap(),
                    contentDescription = "Share card preview",
                    modifier = frame
                        .pointerInput(Unit) { awaitEachGesture { awaitTouch(touching) } }
                        .pointerInput(card.mapArea, photo != null) {
                            // Touch points come in view pixels; the card is laid out in its own.
                            val k = cardWidth / size.width.toFloat()
                            // Rotation is ignored; only centroid, pan and zoom are used.
                            detectTransformGestures { centroid, pan, zoom, _ ->
                                val x = centroid.x * k
                                val y = centroid.y * k
                                val map = card.mapArea
                                // The hit test uses the gesture's centroid in card pixels with
                                // inclusive edges; with no map area, or outside it, the gesture
                                // moves the photo, and the zoom is dropped because dragPhoto takes
                                // only the pan.
                                if (map != null && x in map.left..map.right && y in map.top..map.bottom) {
                                    viewModel.adjustRoute(x, y, pan.x * k, pan.y * k, zoom)
                                } else {
                                    viewModel.dragPhoto(pan.x * k, pan.y * k)
                                }
                            }
                        },
                )
            }
            // Hidden while a finger is on the card and shown again on release if the view model
            // still flags the card.
            if (hardToRead && !touching.value) {
                Text("Hard to read: try another background or colours", style = FitType.caption, color = fitWarning)
            }
            // Offered only when the card has a route whose view routeView.isDefault reports as
            // changed.
            if (hasRoute && !routeView.isDefault()) TextLink("Reset route", onClick = viewModel::resetRoute)
        }

        SectionHeader("Background")
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(FitSpacing.S),
        ) {
            // Swatch bitmaps are drawn at the pixel size of the 48dp circle, so they match the
            // screen density.
            val sizePx = with(density) { 48.dp.roundToPx() }
            ShareCardTheme.entries.forEach { t ->
                val swatch = remember(t, sizePx) { swatchBitmap(t, sizePx) }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Image(
                        swatch,
                        contentDescription = t.label,
                        modifier = Modifier.size(48.dp).clip(CircleShape)
                            .then(if (photo == null && t == theme) Modifier.border(2.dp, fitAccent, CircleShape) else Modifier)
                            .clickable { viewModel.selectTheme(t) },
                    )
                    Text(t.label, style = FitType.caption, color = fitTextSecondary)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(FitSpacing.S)) {
            SecondaryButton("Photo", onClick = {
                pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            })
            // Shown only while a photo is set.
            if (photo != null) SecondaryButton("Remove photo", onClick = viewModel::clearPhoto)
        }
        if (photo != null) {
            Text("Blur", style = FitType.label, color = fitTextSecondary)
            // setBlur follows every move with the value truncated to an Int in 0..100, while
            // saveBlur runs once when the drag ends.
            Slider(
                value = blur.toFloat(),
                onValueChange = { viewModel.setBlur(it.toInt()) },
                onValueChangeFinished = viewModel::saveBlur,
                valueRange = 0f..100f,
            )
        }

        // A single style leaves nothing to choose, so the section shows only with two or more.
        if (viewModel.hasStyles && viewModel.styles.size > 1) {
            SectionHeader("Style")
            FilterChips(viewModel.styles, style, { it.label }, viewModel::selectStyle)
        }

        if (viewModel.showsColours) {
            SectionHeader("Colours")
            FilterChips(
                listOf<ColourSwatch?>(null) + ACCENTS, ACCENTS.firstOrNull { it.argb == colours.accent },
                label = { it?.label ?: "Default accent" }, onSelect = { viewModel.setAccent(it?.argb) },
            )
            FilterChips(
                listOf<ColourSwatch?>(null) + TEXTS, TEXTS.firstOrNull { it.argb == colours.text },
                label = { it?.label ?: "White text" }, onSelect = { viewModel.setTextColour(it?.argb) },
            )
        }

        if (hasQuote) {
            SectionHeader("Quote")
            // Session cards choose among no quote, the app's quote or a custom one; other card
            // kinds only toggle their own quote.
            if (viewModel.isSession) {
                SegmentedTabs(SessionQuote.entries, sessionQuote, { it.label }, viewModel::setSessionQuote)
                // The text, credit and signing controls appear only for the custom quote.
                if (sessionQuote == SessionQuote.CUSTOM) {
                    FitTextField(customQuote, viewModel::setCustomQuote, label = "Your quote", singleLine = false)
                    FitTextField(quoteName, viewModel::setQuoteName, label = "Credit")
                    SwitchRow("Sign it", "Credit the quote to the name above", quoteSigned, viewModel::setQuoteSigned)
                }
            } else {
                SwitchRow("Show the quote", "The achievement's quote on the card", showQuote, viewModel::setShowQuote)
            }
        }
        // The date toggle exists only for session cards, the avatar toggle only when the view
        // model reports an avatar.
        if (viewModel.isSession) SwitchRow("Show the date", "The session's date on the card", showDate, viewModel::setShowDate)
        if (hasAvatar) SwitchRow("Show my avatar", "Your picture and frame on the card", showAvatar, viewModel::setShowAvatar)

        // Enabled as soon as a card bitmap exists; busy shows as loading on this button and
        // disables Save below.
        PrimaryButton(
            text = "Share",
            onClick = { viewModel.share(context) },
            icon = Icons.Outlined.Share,
            enabled = card != null,
            loading = busy,
        )
        SecondaryButton(
            "Save to gallery",
            onClick = viewModel::saveToGallery,
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.Outlined.Download,
            enabled = card != null && !busy,
        )
    }
}

/**
 * Shows an enum name with only its first letter capital, so ABC becomes Abc; underscores are kept.
 */
private val ShareCardTheme.label: String get() = name.lowercase().replaceFirstChar { it.uppercase() }
private val com.obdero.fitnessapp.share.ShareCardStyle.label: String get() = name.lowercase().replaceFirstChar { it.uppercase() }
private val SessionQuote.label: String
    get() = when (this) {
        SessionQuote.NONE -> "None"
        // The ANIME entry is labelled App on the tabs.
        SessionQuote.ANIME -> "App"
        SessionQuote.CUSTOM -> "Custom"
    }
