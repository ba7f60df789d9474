/*
 * Builds the Appearance settings screen in Compose: a theme mode choice, an avatar frame shape
 * picker, a link to the locker, and a reorderable, toggleable list of Home cards. It also provides
 * an accent picker that other screens can place. AppearanceScreen reads the current AppSettings
 * from LocalAppSettings and wires each choice to a save call on SettingsRepository, launched in a
 * coroutine. AppearanceContent keeps no state of its own: it draws everything from those settings
 * and reports picks through callbacks. HomeCardList is the one part with local state; it reorders
 * a copy of the card order during a drag and reports to onChange once the drag ends. AccentPicker
 * lays out AccentSwatch tiles, marks level-locked colours, and drops the dynamic accent below API
 * 31.
 */
package com.obdero.fitnessapp.ui.profile

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.outlined.Checkroom
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.obdero.fitnessapp.data.AccentColor
import com.obdero.fitnessapp.data.AppSettings
import com.obdero.fitnessapp.data.HomeCard
import com.obdero.fitnessapp.data.HomeLayout
import com.obdero.fitnessapp.data.SettingsRepository
import com.obdero.fitnessapp.data.ThemeMode
import com.obdero.fitnessapp.levels.AvatarShape
import com.obdero.fitnessapp.ui.design.Avatar
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.FitChip
import com.obdero.fitnessapp.ui.design.FitSwitch
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.design.ListRow
import com.obdero.fitnessapp.ui.design.SectionHeader
import com.obdero.fitnessapp.ui.design.LocalAppSettings
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.theme.FitShapes
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.LocalFitPalette
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitBorder
import com.obdero.fitnessapp.ui.theme.fitColors
import com.obdero.fitnessapp.ui.theme.fitSurface
import com.obdero.fitnessapp.ui.theme.fitSurfaceElevated
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.ui.theme.readableOn
import kotlinx.coroutines.launch

/**
 * Data flows one way here. The values shown come from LocalAppSettings, not from
 * settingsRepository, so a saved choice appears on screen only after whatever provides
 * LocalAppSettings emits the new settings. name and photoJpeg pass through unchanged to the frame
 * preview.
 */
@Composable
fun AppearanceScreen(
    settingsRepository: SettingsRepository,
    onBack: () -> Unit,
    // Preview only — the shape tile renders a real avatar.
    name: String = "",
    photoJpeg: ByteArray? = null,
    // Opens the locker: frames, titles and accent colours.
    onOpenLocker: () -> Unit = {},
) {
    // The scope belongs to this composition, so a save that is still running when the screen
    // leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()
    val settings = LocalAppSettings.current
    // Each handler is remembered against scope and settingsRepository, so the same lambda instance
    // survives recompositions; only a new scope or repository builds a new one. Every call
    // launches its own coroutine for the save.
    val onThemeMode: (ThemeMode) -> Unit = remember(scope, settingsRepository) {
        { mode: ThemeMode ->
            scope.launch { saveThemeMode(settingsRepository, mode) }
        }
    }
    // Same pattern as onThemeMode, applied to the Home card order and hidden set.
    val onHomeLayout: (HomeLayout) -> Unit = remember(scope, settingsRepository) {
        { layout: HomeLayout ->
            scope.launch { saveHomeLayout(settingsRepository, layout) }
        }
    }
    // Same pattern again, for the avatar frame shape.
    val onAvatarShape: (AvatarShape) -> Unit = remember(scope, settingsRepository) {
        { shape: AvatarShape ->
            scope.launch { saveAvatarShape(settingsRepository, shape) }
        }
    }
    // Every input is a value or a plain lambda, so AppearanceContent can also be shown with fixed
    // settings and no repository at all.
    AppearanceContent(
        settings = settings,
        onThemeMode = onThemeMode,
        onHomeLayout = onHomeLayout,
        onBack = onBack,
        onAvatarShape = onAvatarShape,
        name = name,
        photoJpeg = photoJpeg,
        onOpenLocker = onOpenLocker,
    )
}

/**
 * Stateless layout of the whole screen. Every selected value is read from settings and every
 * change goes out through a callback, so nothing here changes until the caller supplies new
 * settings. Each section is its own LazyColumn item, spaced by Arrangement.spacedBy plus the extra
 * Spacer items near the end.
 */
@Composable
fun AppearanceContent(
    settings: AppSettings,
    onThemeMode: (ThemeMode) -> Unit,
    onHomeLayout: (HomeLayout) -> Unit,
    onBack: () -> Unit,
    onAvatarShape: (AvatarShape) -> Unit = {},
    name: String = "",
    photoJpeg: ByteArray? = null,
    onOpenLocker: () -> Unit = {},
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenPadding,
        verticalArrangement = Arrangement.spacedBy(FitSpacing.m),
    ) {
        item {
            TopBar(
                title = "Appearance",
                navigationIcon = {
                    HeaderIconButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack)
                },
            )
        }

        item { SectionHeader("Theme") }

        item {
            FitCard(modifier = Modifier.fillMaxWidth()) {
                Row(horizontalArrangement = Arrangement.spacedBy(FitSpacing.s)) {
                    // One chip per ThemeMode entry, so a new enum value gets a chip without edits
                    // here. The chip whose mode equals settings.themeMode is drawn selected.
                    ThemeMode.entries.forEach { mode ->
                        FitChip(
                            label = mode.label,
                            selected = settings.themeMode == mode,
                            onClick = { onThemeMode(mode) },
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    when (settings.themeMode) {
                        ThemeMode.SYSTEM -> "Follows your phone's dark theme setting."
                        ThemeMode.LIGHT -> "Always light."
                        ThemeMode.DARK -> "Always dark."
                    },
                    color = fitTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // The entry says what the locker holds, since "Locker" alone
        // isn't self-evident.
        item {
            // This row only forwards onOpenLocker; none of the locker's contents are drawn on this
            // screen.
            ListRow(
                icon = Icons.Outlined.Checkroom,
                iconTint = fitAccent,
                title = "Open Locker",
                subtitle = "Frames, titles and accent colours",
                onClick = onOpenLocker,
            )
        }

        item {
            SectionHeader(
                "Profile photo frame",
                "Shape only. Pick a photo under Profile.",
            )
        }

        item {
            // Live preview with the user's own avatar; a blank name falls
            // back to "You".
            val previewName = name.ifBlank { "You" }
            // One tile per AvatarShape, each with equal weight, so the row splits its width evenly
            // across however many shapes exist.
            Row(horizontalArrangement = Arrangement.spacedBy(FitSpacing.m)) {
                AvatarShape.entries.forEach { shape ->
                    val selected = settings.avatarShape == shape
                    // The whole tile is a single selectable with the RadioButton role, so a tap
                    // anywhere on it calls onAvatarShape. The selected tile gets a 2.dp accent
                    // border and an accent label instead of the 1.dp theme border.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(16.dp))
                            .border(
                                width = if (selected) 2.dp else 1.dp,
                                color = if (selected) fitAccent else fitBorder,
                                shape = RoundedCornerShape(16.dp),
                            )
                            .selectable(
                                selected = selected,
                                role = Role.RadioButton,
                                onClick = { onAvatarShape(shape) },
                            )
                            .padding(vertical = FitSpacing.m),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The avatar's contentDescription is the shape label, so each tile is
                        // announced by its shape name rather than the user's name.
                        Avatar(
                            name = previewName,
                            photoJpeg = photoJpeg,
                            size = 48.dp,
                            contentDescription = shape.label,
                            shape = shape,
                        )
                        Spacer(Modifier.height(FitSpacing.s))
                        Text(
                            shape.label,
                            color = if (selected) fitAccent else fitTextSecondary,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }

        // These Spacer items add to the spacedBy gap between items, giving the Home section a
        // little more room above and below its header.
        item { Spacer(Modifier.height(FitSpacing.s)) }
        item { SectionHeader("Home screen") }
        item { Spacer(Modifier.height(FitSpacing.xs)) }
        // HomeCardList rebuilds its local order whenever settings.homeLayout.order changes, so any
        // reorder saved through onHomeLayout comes back in through here.
        item { HomeCardList(settings.homeLayout, onHomeLayout) }
    }
}

/**
 * One round colour tile with a short label, used by AccentPicker. The tile is clickable with the
 * RadioButton role, and its semantics carry the selected flag, so a screen reader reports which
 * accent is chosen. A description X is read as "X accent".
 */
@Composable
private fun AccentSwatch(
    label: String,
    description: String,
    color: Color,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .width(72.dp)
            .clip(FitShapes.medium)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(vertical = FitSpacing.xs)
            // Without a name a screen reader announces a row of
            // unlabelled buttons.
            .semantics {
                contentDescription = "$description accent"
                this.selected = selected
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The fill is the swatch colour itself. Selection swaps the 1.dp theme border for a 3.dp
        // border in the primary text colour.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(color)
                .border(
                    width = if (selected) 3.dp else 1.dp,
                    color = if (selected) fitTextPrimary else fitBorder,
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                // Tint with something that reads on *this* swatch rather
                // than a theme-dependent text colour.
                Icon(
                    Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = readableOn(color),
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // maxLines = 1 stops labels such as "Level 5" from wrapping inside the fixed 72.dp width.
        Text(
            label,
            color = if (selected) fitTextPrimary else fitTextSecondary,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * The draggable Home layout.
 *
 * It's a Column rather than a lazy list: it lives inside the screen's
 * LazyColumn, which can't nest another lazy list. The distance a row has
 * to travel before it swaps is taken from the measured row height plus
 * the gap.
 */
@Composable
private fun HomeCardList(layout: HomeLayout, onChange: (HomeLayout) -> Unit) {
    // Read through this delegate, latestLayout always yields the newest layout, even inside
    // gesture and accessibility lambdas created during an earlier composition. The moves and
    // visibility changes they report therefore start from current settings rather than a stale
    // copy.
    val latestLayout by rememberUpdatedState(layout)
    // Local order so the card moves while it's dragged, before the
    // repository has the new layout.
    var order by remember(layout.order) { mutableStateOf(layout.order) }
    // The card being dragged, or null when no drag is active; only that row is raised, shadowed,
    // drawn elevated and translated.
    var dragging by remember { mutableStateOf<HomeCard?>(null) }
    // Pixel offset of the dragged card from its laid-out slot. It is rebased by one row pitch on
    // every swap, so it measures drift from the card's current slot rather than from where the
    // drag began.
    var dragOffset by remember { mutableFloatStateOf(0f) }
    // Stays at zero until a row is measured, and the drag handler makes no swaps while it is zero.
    var rowPitch by remember { mutableFloatStateOf(0f) } // row height, for the move threshold
    val gap = 8.dp
    // The gap in pixels is added to a row's height, so one pitch is the distance between the tops
    // of neighbouring rows.
    val gapPx = with(LocalDensity.current) { gap.toPx() }

    // Moves a card in the local order; a target outside the list is ignored.
    fun move(from: Int, to: Int) {
        if (to < 0 || to >= order.size) return
        val list = order.toMutableList()
        // removeAt followed by add moves one card and shifts the cards in between by one. For
        // example, [A, B, C] with move(0, 2): removeAt(0) leaves [B, C], then add(2, A) gives [B,
        // C, A].
        list.add(to, list.removeAt(from))
        // Writing a new list into the state is what recomposes the rows; changing the old list in
        // place would not notify the state.
        order = list
    }

    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
        // key(card) ties each row's composition, including its pointerInput gesture, to the card
        // rather than its position, so a row keeps its running drag when the order changes around
        // it.
        order.forEachIndexed { index, card -> key(card) {
            val isDragging = dragging == card
            val isVisible = card !in layout.hidden
            // zIndex, graphicsLayer and shadow come before clip and background, so the whole drawn
            // row is lifted and moved by dragOffset without changing its layout slot. Other rows
            // shift only when order changes. Every row writes its own height plus the gap into
            // rowPitch, so the threshold comes from whichever row was measured last.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .onSizeChanged { rowPitch = it.height + gapPx }
                    .zIndex(if (isDragging) 1f else 0f)
                    .graphicsLayer { translationY = if (isDragging) dragOffset else 0f }
                    .then(
                        if (isDragging) Modifier.shadow(8.dp, FitShapes.large)
                        else Modifier,
                    )
                    .clip(FitShapes.large)
                    // A lifted card is drawn on the elevated surface so it
                    // stands out from the rest.
                    .background(if (isDragging) fitSurfaceElevated else fitSurface)
                    .border(1.dp, fitBorder, FitShapes.large)
                    // Move-up/down actions for TalkBack: without them the
                    // drag handle is unreachable to a screen reader.
                    .semantics(mergeDescendants = false) {
                        // The actions are rebuilt from index on each composition, so the first row
                        // offers only Move down and the last row only Move up. They report
                        // straight through onChange from latestLayout and leave the local order
                        // untouched; the list reorders once the new layout comes back in.
                        customActions = buildList {
                            if (index > 0) add(CustomAccessibilityAction("Move ${card.label} up") {
                                // Returning true tells the accessibility service the action was
                                // handled.
                                onChange(latestLayout.moved(index, index - 1)); true
                            })
                            if (index < order.lastIndex) add(CustomAccessibilityAction("Move ${card.label} down") {
                                onChange(latestLayout.moved(index, index + 1)); true
                            })
                        }
                    }
                    .padding(start = FitSpacing.xs, top = 6.dp, end = FitSpacing.m, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The handle is the only drag target — the rest of the row
                // scrolls the column. A 48.dp touch target that announces
                // itself to TalkBack too.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .pointerInput(card) {
                            // Captured at drag start so the end handler can report the whole move
                            // as one change from the original index.
                            var startIndex = 0
                            // Only the end callback reports to onChange. Every intermediate swap
                            // stays in the local order, so a drag across several rows is saved
                            // once. A cancelled drag throws the local reorder away by copying the
                            // order back from latestLayout.
                            detectVerticalDragGestures(
                                onDragStart = {
                                    startIndex = order.indexOf(card)
                                    dragging = card
                                    dragOffset = 0f
                                },
                                onDragEnd = {
                                    val endIndex = order.indexOf(card)
                                    dragging = null
                                    dragOffset = 0f
                                    if (endIndex != startIndex) {
                                        // Example: dragging the third card up two rows gives
                                        // startIndex 2 and endIndex 0, so moved(2, 0) goes to
                                        // onChange. Dropping the card back where it started sends
                                        // nothing.
                                        onChange(latestLayout.moved(startIndex, endIndex))
                                    }
                                },
                                onDragCancel = {
                                    dragging = null
                                    dragOffset = 0f
                                    order = latestLayout.order
                                },
                                onVerticalDrag = { change, delta ->
                                    // Keep the pointer from scrolling the Column out from
                                    // under the drag.
                                    change.consume()
                                    dragOffset += delta
                                    val from = order.indexOf(card)
                                    if (rowPitch > 0f) {
                                        // Worked numbers: rows 60px tall plus the 8.dp gap at
                                        // density 2 give rowPitch 76. Dragging down past 38px
                                        // swaps the card with the one below. Subtracting 76 then
                                        // leaves an offset such as 40 − 76 = −36, which keeps the
                                        // card under the finger now that its slot sits one pitch
                                        // lower. At most one swap happens per drag event.
                                        if (dragOffset > rowPitch / 2 && from < order.lastIndex) {
                                            move(from, from + 1)
                                            dragOffset -= rowPitch
                                        } else if (dragOffset < -rowPitch / 2 && from > 0) {
                                            // The upward case mirrors it: past minus half a pitch,
                                            // the card swaps with the one above and a pitch is
                                            // added back.
                                            move(from, from - 1)
                                            dragOffset += rowPitch
                                        }
                                    }
                                },
                            )
                        }
                        .semantics { contentDescription = "Drag to reorder ${card.label}" },
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon has no description of its own; the enclosing Box announces "Drag to
                    // reorder" with the card label.
                    Icon(Icons.Filled.DragHandle, null, tint = fitTextSecondary)
                }
                // weight(1f) gives the text whatever width is left between the fixed 48.dp handle
                // and the switch.
                Column(modifier = Modifier.weight(1f).padding(end = FitSpacing.s)) {
                    // A hidden card's title drops to the secondary text colour, the only visual
                    // sign besides the switch that it is off Home.
                    Text(
                        card.label,
                        color = if (isVisible) fitTextPrimary else fitTextSecondary,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        card.description,
                        color = fitTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The Switch alone announces as nothing — a switch with no
                // name. It has to say which card it's for.
                Box(Modifier.semantics {
                    contentDescription = "Show ${card.label} on Home"
                }) {
                    // isVisible is read from layout.hidden, so the switch flips only once the
                    // layout built by withVisible is passed back in as layout.
                    FitSwitch(
                        checked = isVisible,
                        onCheckedChange = { onChange(latestLayout.withVisible(card, it)) },
                    )
                }
            }
        } }
    }
}

/**
 * Pick the accent: swatches filled with their own colour, the tick in a
 * colour that reads on them.
 *
 * The swatch colours are built with [com.obdero.fitnessapp.ui.theme.fitColors],
 * the same as the theme, so the two can't drift.
 *
 * DYNAMIC is only offered on Android 12+ (API 31), where wallpaper
 * colours are available.
 */
@Composable
fun AccentPicker(
    current: AccentColor,
    extraUnlocked: Boolean,
    onAccent: (AccentColor) -> Unit,
) {
    val context = LocalContext.current
    // dark comes from the active palette, so each swatch is drawn as the accent would look in the
    // current light or dark theme.
    val dark = LocalFitPalette.current.isDark
    // Every other accent passes this filter on any SDK; it can only drop DYNAMIC, and only below
    // Build.VERSION_CODES.S.
    val accents = AccentColor.entries.filter {
        it != AccentColor.DYNAMIC || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    }
    // The accent that actually applies on this SDK is the one shown as checked.
    val effective = current.resolved(Build.VERSION.SDK_INT)
    FitCard(modifier = Modifier.fillMaxWidth()) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(FitSpacing.s),
            verticalArrangement = Arrangement.spacedBy(FitSpacing.m),
        ) {
            for (colour in accents) {
                // Remembered per colour and theme darkness, so each swatch's palette is built once
                // and rebuilt only when the theme switches between light and dark.
                val swatch = remember(colour, dark) {
                    context.fitColors(colour, dark).palette.accent
                }
                // A minLevel of 0 is never locked; anything higher stays locked until
                // extraUnlocked is true. With minLevel 5 and extraUnlocked false, the tile reads
                // "Level 5", is announced with its real name as the level 5 reward, is drawn at
                // 30% alpha, and ignores taps.
                val locked = colour.minLevel > 0 && !extraUnlocked
                // locked is checked first, so a locked DYNAMIC shows its level rather than
                // "Dynamic".
                val label = when {
                    locked -> "Level ${colour.minLevel}"
                    colour == AccentColor.DYNAMIC -> "Dynamic"
                    else -> colour.label
                }
                AccentSwatch(
                    label = label,
                    description = if (locked) "${colour.label}, the level ${colour.minLevel} reward" else colour.label,
                    color = if (locked) swatch.copy(alpha = 0.3f) else swatch,
                    selected = colour == effective,
                    onClick = { if (!locked) onAccent(colour) },
                )
            }
        }
        // The hint appears exactly when the DYNAMIC swatch is listed, so it follows the same SDK
        // check as the filter.
        if (AccentColor.DYNAMIC in accents) {
            Spacer(Modifier.height(10.dp))
            Text(
                "Dynamic uses Material You colours from your wallpaper.",
                color = fitTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
