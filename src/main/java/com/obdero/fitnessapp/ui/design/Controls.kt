/*
 * Provides the app's shared buttons, selection controls and status indicators as thin Material 3
 * components fixed to the Fit theme's colours, shapes and type. Callers keep all state: selection,
 * checked and progress come in as parameters, and changes go out through callbacks, so no control
 * remembers a choice of its own. Button labels go through one private helper, so changing it
 * restyles the primary and secondary buttons together.
 */
package com.obdero.fitnessapp.ui.design

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitAccentContainer
import com.obdero.fitnessapp.ui.theme.FitBorder
import com.obdero.fitnessapp.ui.theme.FitInfo
import com.obdero.fitnessapp.ui.theme.FitOnAccent
import com.obdero.fitnessapp.ui.theme.FitShapes
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitSuccess
import com.obdero.fitnessapp.ui.theme.FitSurface
import com.obdero.fitnessapp.ui.theme.FitSurfaceElevated
import com.obdero.fitnessapp.ui.theme.FitTextMuted
import com.obdero.fitnessapp.ui.theme.FitTextPrimary
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.FitWarning
import com.obdero.fitnessapp.ui.theme.readableOn

/** The main action: a full-width accent pill ([fillOverride] recolours it); a spinner while [loading]. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    fillOverride: Color? = null,
) {
    // Without an override, the accent is used with FitOnAccent on it. An override fill gets
    // readableOn to pick a legible content colour, so a caller's colour needs no text colour of
    // its own.
    val fill = fillOverride ?: FitAccent
    // Disabled both when enabled is false and while loading, so a second tap cannot fire onClick
    // during the work. heightIn keeps at least 52 dp.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 52.dp),
        enabled = enabled && !loading,
        shape = FitShapes.pill,
        colors = ButtonDefaults.buttonColors(
            containerColor = fill,
            contentColor = if (fillOverride == null) FitOnAccent else readableOn(fill),
        ),
    ) {
        if (loading) {
            // The spinner takes the button's current content colour, so it follows the enabled or
            // disabled tint. The label and icon are hidden meanwhile, and the minimum height keeps
            // the pill from shrinking.
            CircularProgressIndicator(Modifier.size(20.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
        } else {
            // The label appears whenever loading is false, with the icon before it when one is
            // given.
            ButtonLabel(text, icon)
        }
    }
}

/** A secondary action: an outlined pill in [color] (the primary text colour by default). */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    color: Color? = null,
    enabled: Boolean = true,
) {
    // Unlike PrimaryButton it does not fill the width, so the caller's modifier sizes it. The
    // border stays FitBorder whatever color is given; only the text and icon take color.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 52.dp),
        enabled = enabled,
        shape = FitShapes.pill,
        border = BorderStroke(1.dp, FitBorder),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = color ?: FitTextPrimary),
    ) {
        ButtonLabel(text, icon)
    }
}

/**
 * Emits up to three children into the button's content row, so the icon, the gap and the text sit
 * side by side.
 */
@Composable
private fun ButtonLabel(text: String, icon: ImageVector?) {
    icon?.let {
        // No content description, because the text beside it already names the action. The icon
        // takes the button's content colour and the S gap separates it from the text.
        Icon(it, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(FitSpacing.S))
    }
    Text(text, style = FitType.label)
}

/** A compact pill; [primary] fills it with the accent. */
@Composable
fun PillButton(text: String, onClick: () -> Unit, primary: Boolean = false) {
    // Neither branch sets a width or minimum height, so the pill keeps Material's default size.
    // The two branches differ only in fill, border and text colour.
    if (primary) {
        Button(onClick, shape = FitShapes.pill, colors = ButtonDefaults.buttonColors(FitAccent, FitOnAccent)) {
            Text(text, style = FitType.label)
        }
    } else {
        OutlinedButton(
            onClick,
            shape = FitShapes.pill,
            border = BorderStroke(1.dp, FitBorder),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = FitTextPrimary),
        ) {
            Text(text, style = FitType.label)
        }
    }
}

/** Tappable text in [color]. */
@Composable
fun TextLink(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, color: Color = FitAccent) {
    // clip comes before clickable so the ripple is bounded by the rounded shape. The padding comes
    // after, so it lies inside the clickable area and enlarges the touch target by Xs on each
    // side.
    Text(
        text,
        modifier = modifier
            .clip(FitShapes.small)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = FitSpacing.Xs, vertical = FitSpacing.Xs),
        color = color,
        style = FitType.label,
    )
}

/** A round icon button for top bars; [highlighted] marks an active filter or mode. */
@Composable
fun HeaderIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    highlighted: Boolean = false,
) {
    // contentDescription is required because the icon is the only label. Highlighted swaps the
    // surface background for the accent container and tints the icon with the accent.
    IconButton(
        onClick = onClick,
        colors = IconButtonDefaults.iconButtonColors(
            containerColor = if (highlighted) FitAccentContainer else FitSurface,
            contentColor = if (highlighted) FitAccent else FitTextPrimary,
        ),
    ) {
        Icon(icon, contentDescription, modifier = Modifier.size(20.dp))
    }
}

/** One selectable chip; the selected one is filled with the accent. */
@Composable
fun FitChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The border is built with selected passed again, so the chosen chip gets the accent outline.
    // enabled is true to match FilterChip's default enabled state.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, style = FitType.label) },
        shape = FitShapes.pill,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = FitSurface,
            labelColor = FitTextPrimary,
            selectedContainerColor = FitAccent,
            selectedLabelColor = FitOnAccent,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = FitBorder,
            selectedBorderColor = FitAccent,
        ),
    )
}

/** A scrolling row of chips, one per option, with [trailing] chips after them. */
@Composable
fun <T> FilterChips(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    trailing: @Composable () -> Unit = {},
) {
    // horizontalScroll lets a long list run past the screen edge instead of wrapping or squeezing
    // the chips.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(FitSpacing.S),
    ) {
        // Selection is by equality, so options with equal values all show as selected: options [A,
        // B, A] with A selected highlight the first and third chips.
        options.forEach { option -> FitChip(label(option), option == selected) { onSelect(option) } }
        // Trailing chips sit in the same scrolling row after the options, with the same S spacing.
        trailing()
    }
}

/** A full-width segmented control over [options]. */
@Composable
fun <T> SegmentedTabs(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        // itemShape(index, size) rounds only the outer corners of the first and last buttons, and
        // a single option is rounded on both sides. The empty icon slot drops the default check
        // mark, so a selected segment shows only its fill. Equal values select together here too.
        options.forEachIndexed { index, option ->
            SegmentedButton(
                selected = option == selected,
                onClick = { onSelect(option) },
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = FitAccent,
                    activeContentColor = FitOnAccent,
                    activeBorderColor = FitBorder,
                    inactiveContainerColor = FitSurface,
                    inactiveContentColor = FitTextPrimary,
                    inactiveBorderColor = FitBorder,
                ),
                icon = {},
            ) {
                Text(label(option), style = FitType.label)
            }
        }
    }
}

/** The app's switch. */
@Composable
fun FitSwitch(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, modifier: Modifier = Modifier) {
    // A null onCheckedChange makes the switch display-only. Unchecked, it shows a muted thumb on
    // the elevated surface with a FitBorder outline.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        colors = SwitchDefaults.colors(
            checkedThumbColor = FitOnAccent,
            checkedTrackColor = FitAccent,
            uncheckedThumbColor = FitTextMuted,
            uncheckedTrackColor = FitSurfaceElevated,
            uncheckedBorderColor = FitBorder,
        ),
    )
}

/** A title and subtitle with a switch; the whole row toggles it. */
@Composable
fun SwitchRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // toggleable turns the whole row into one accessible switch that calls onCheckedChange with
    // the opposite of checked. The padding comes after it, so the touch area includes the padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(horizontal = FitSpacing.L, vertical = FitSpacing.M),
        horizontalArrangement = Arrangement.spacedBy(FitSpacing.M),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text the width left after the switch, so long titles wrap instead
        // of pushing the switch off the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = FitType.h3, color = FitTextPrimary)
            Text(subtitle, style = FitType.caption, color = FitTextSecondary)
        }
        // With a null handler the switch takes no taps of its own, so one tap toggles once,
        // through the row, rather than twice.
        FitSwitch(checked, onCheckedChange = null)
    }
}

/** The colour of a [StatusPill]. */
enum class StatusTone { NEUTRAL, SUCCESS, WARNING, INFO }

/** A small status label in its tone's colour, with a dot that can pulse. */
@Composable
fun StatusPill(
    text: String,
    tone: StatusTone,
    modifier: Modifier = Modifier,
    showDot: Boolean = false,
    pulse: Boolean = false,
) {
    // The same colour tints the text, the dot and, at 15% alpha, the pill's background, so all
    // three stay matched for every tone.
    val color = when (tone) {
        StatusTone.NEUTRAL -> FitTextSecondary
        StatusTone.SUCCESS -> FitSuccess
        StatusTone.WARNING -> FitWarning
        StatusTone.INFO -> FitInfo
    }
    Row(
        modifier = modifier
            .clip(FitShapes.pill)
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = FitSpacing.M, vertical = FitSpacing.Xs),
        horizontalArrangement = Arrangement.spacedBy(FitSpacing.S),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // pulse alone also draws the dot, so pulse = true with showDot = false still shows one.
        if (showDot || pulse) {
            val dotAlpha = if (pulse) {
                // The transition exists only while pulse is true. Alpha runs from 1 to 0.3 over
                // 700 ms and back, one full cycle every 1.4 s.
                rememberInfiniteTransition(label = "pulse")
                    .animateFloat(1f, 0.3f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "dot").value
            } else {
                1f
            }
            // The alpha fades only the 8 dp dot, never the label beside it.
            Box(Modifier.size(8.dp).alpha(dotAlpha).background(color, CircleShape))
        }
        Text(text, style = FitType.label, color = color)
    }
}

/** A rounded bar filled to [progress] (0–1). */
@Composable
fun FitProgressBar(
    progress: Float,
    modifier: Modifier = Modifier,
    color: Color = FitAccent,
    trackColor: Color = FitBorder,
    height: Dp = 6.dp,
) {
    // The outer box is the full-width track, and clipping to the pill rounds its ends.
    Box(modifier.fillMaxWidth().height(height).clip(FitShapes.pill).background(trackColor)) {
        // The fill takes that fraction of the track's width, and clipping rounds its ends too.
        // Values outside 0 to 1 are clamped: 0.25 on a 200 dp track fills 50 dp, 1.4 fills it all,
        // and −0.2 draws nothing.
        Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).height(height).clip(FitShapes.pill).background(color))
    }
}
