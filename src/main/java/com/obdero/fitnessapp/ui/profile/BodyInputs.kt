package com.obdero.fitnessapp.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign

import com.obdero.fitnessapp.ui.design.FitTextField
import com.obdero.fitnessapp.ui.design.SegmentedTabs
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitError
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.units.HeightDraft
import com.obdero.fitnessapp.units.HeightUnit
import com.obdero.fitnessapp.units.WeightDraft
import com.obdero.fitnessapp.units.WeightUnit

/**
 * The `{ft/in} <-> {cm}` height field: a unit [SegmentedTabs] above the
 * input, side-by-side ft/in number fields or a single cm field per the
 * unit, and an inline conversion hint or error beneath. All formatting
 * and conversion lives in [com.obdero.fitnessapp.units.HeightDraft]; this
 * composable renders it and forwards edits.
 *
 * [large] switches to a larger, centered input style.
 * [focusRequester] lets a parent place focus programmatically; [onDone]
 * fires from the IME action.
 */
@Composable
fun HeightInput(
    draft: HeightDraft,
    onChange: (HeightDraft) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = "Height",
    large: Boolean = false,
    focusRequester: FocusRequester? = null,
    onDone: (() -> Unit)? = null,
) {
    // Remembered so the same requester survives recomposition; the ft field's Next action moves
    // focus here.
    val inchesFocus = remember { FocusRequester() }
    val textStyle = inputStyle(large)
    // The caller's requester attaches to the first field shown: ft in feet/inches mode, otherwise
    // cm. With no requester it falls back to a plain Modifier.
    val focusModifier = focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier

    Column(modifier = modifier) {
        label?.let {
            Text(text = it, style = FitType.label, color = fitTextSecondary)
            Spacer(Modifier.height(FitSpacing.s))
        }
        // A unit change replaces the whole draft through switchTo. The displayed field set then
        // follows draft.unit on the next recomposition.
        SegmentedTabs(
            options = HeightUnit.entries,
            selected = draft.unit,
            label = { it.label },
            onSelect = { onChange(draft.switchTo(it)) },
        )
        Spacer(Modifier.height(FitSpacing.m))
        // The draft carries a single error, so in feet/inches mode both fields are marked invalid
        // together.
        val isError = draft.error != null
        // Any unit other than FEET_INCHES renders the single cm field.
        if (draft.unit == HeightUnit.FEET_INCHES) {
            Row(horizontalArrangement = Arrangement.spacedBy(FitSpacing.m), verticalAlignment = Alignment.Top) {
                // The ft and in fields use a digit keypad, while cm uses Decimal so fractional
                // centimetres can be typed.
                FitTextField(
                    value = draft.feet,
                    onValueChange = { onChange(draft.withFeet(it)) },
                    modifier = Modifier.weight(1f),
                    label = "ft",
                    isError = isError,
                    textStyle = textStyle,
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Next,
                    onNext = { inchesFocus.requestFocus() },
                    focusModifier = focusModifier,
                )
                FitTextField(
                    value = draft.inches,
                    onValueChange = { onChange(draft.withInches(it)) },
                    modifier = Modifier.weight(1f),
                    label = "in",
                    isError = isError,
                    textStyle = textStyle,
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = if (onDone != null) ImeAction.Next else ImeAction.Done,
                    onNext = onDone,
                    focusModifier = Modifier.focusRequester(inchesFocus),
                )
            }
        } else {
            FitTextField(
                value = draft.cm,
                onValueChange = { onChange(draft.withCm(it)) },
                label = "cm",
                isError = isError,
                textStyle = textStyle,
                keyboardType = KeyboardType.Decimal,
                imeAction = if (onDone != null) ImeAction.Next else ImeAction.Done,
                onNext = onDone,
                focusModifier = focusModifier,
            )
        }
        ConversionLine(error = draft.error, hint = draft.hint, large = large)
    }
}

/**
 * The weight field: a unit [SegmentedTabs] and a single decimal
 * [FitTextField] labeled with the unit, with the same hint/error line
 * beneath. All formatting and conversion lives in
 * [com.obdero.fitnessapp.units.WeightDraft]; this composable renders it
 * and forwards edits. Mirrors [HeightInput]'s shape and accepts the same
 * [label]/[large]/[focusRequester]/[onDone] params with identical
 * semantics: [large] toggles a larger, centered text style; [onDone]
 * fires from the IME action.
 */
@Composable
fun WeightInput(
    draft: WeightDraft,
    onChange: (WeightDraft) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = "Weight",
    large: Boolean = false,
    focusRequester: FocusRequester? = null,
    onDone: (() -> Unit)? = null,
) {
    Column(modifier = modifier) {
        label?.let {
            Text(text = it, style = FitType.label, color = fitTextSecondary)
            Spacer(Modifier.height(FitSpacing.s))
        }
        SegmentedTabs(
            options = WeightUnit.entries,
            selected = draft.unit,
            label = { it.label },
            onSelect = { onChange(draft.switchTo(it)) },
        )
        Spacer(Modifier.height(FitSpacing.m))
        val isError = draft.error != null
        FitTextField(
            value = draft.text,
            onValueChange = { onChange(draft.withText(it)) },
            label = draft.unit.label,
            isError = isError,
            keyboardType = KeyboardType.Decimal,
            imeAction = if (onDone != null) ImeAction.Next else ImeAction.Done,
            onNext = onDone,
            focusModifier = focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier,
            textStyle = inputStyle(large),
        )
        ConversionLine(error = draft.error, hint = draft.hint, large = large)
    }
}

/** Text style for the input fields; null keeps the field's default. */
@Composable
private fun inputStyle(large: Boolean): TextStyle? =
    if (large) {
        // Copying keeps the headline font metrics and only changes the alignment to centred.
        MaterialTheme.typography.headlineMedium.copy(textAlign = TextAlign.Center)
    } else {
        null
    }

/**
 * The conversion hint / inline error beneath the field; an error wins
 * when present, and nothing is shown when both are absent.
 */
@Composable
private fun ConversionLine(error: String?, hint: String?, large: Boolean) {
    // An error takes priority over the hint. When both are null the function returns before the
    // spacer, so it adds no vertical space at all.
    val text = error ?: hint ?: return
    Spacer(Modifier.height(FitSpacing.s))
    Text(
        text = text,
        style = FitType.caption,
        color = if (error != null) fitError else fitTextSecondary,
        textAlign = if (large) TextAlign.Center else TextAlign.Start,
        modifier = Modifier.fillMaxWidth(),
    )
}
