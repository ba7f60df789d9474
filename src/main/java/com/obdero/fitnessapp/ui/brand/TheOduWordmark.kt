package com.obdero.fitnessapp.ui.brand

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.obdero.fitnessapp.data.ThemeMode
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.FitTypeScale
import com.obdero.fitnessapp.ui.theme.FitnessappTheme
import com.obdero.fitnessapp.ui.theme.oduTranslation

// Letter motion, relative to the font size: RISE_EM is the vertical travel of
// each letter as a multiple of the font size; TILT_DEGREES is the X-axis tilt
// letters enter and exit with. Scaling by font size keeps the motion
// proportionate on every density and font scale.
private const val RISE_EM = 0.55f
private const val TILT_DEGREES = 40f

/**
 * Creates the brand animation clock and, while the lifecycle is RESUMED,
 * runs the ticker that drives it.
 */
@Composable
fun rememberOduClock(): OduClock {
    // The clock is remembered so it keeps its elapsed time across recompositions.
    val clock = remember { OduClock() }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner restarts the effect. repeatOnLifecycle cancels the ticker
    // when the lifecycle drops below RESUMED and starts it again on resume, so no frames are
    // driven in the background.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            oduClockTicker(clock, context)
        }
    }
    return clock
}

/**
 * "The" followed by the cycling word slot, at [style]. When "The" plus the
 * widest phase word would overflow the available width, the whole row is
 * scaled down uniformly to fit, never below 60%.
 *
 * Accessibility sees a single heading, "TheODU".
 */
@Composable
fun TheOduWordmark(clock: OduClock, modifier: Modifier = Modifier, style: TextStyle = FitType.h1) {
    val colors = MaterialTheme.colorScheme
    // Clearing the children's semantics keeps screen readers from announcing each letter and every
    // stacked phase word. Only the single heading is read.
    BoxWithConstraints(modifier.clearAndSetSemantics { this.contentDescription = "TheODU"; heading() }) {
        val measurer = rememberTextMeasurer()
        // Measured once at the unscaled style over every phase, so the scale factor follows the
        // widest word and stays fixed while the slot cycles. Otherwise the whole row would resize
        // each time the phase changes.
        val naturalWidth = remember(style, measurer) {
            val theWidth = measurer.measure("The", style).size.width
            val longestSlot = TheOdu.phases.maxOf { phase ->
                measurer.measure(phase.word, wordStyle(phase, style)).size.width
            }
            theWidth + longestSlot
        }
        val maxWidth = constraints.maxWidth
        // The width check comes first because an unbounded maxWidth is Constraints.Infinity.
        // Example: maxWidth 300 and naturalWidth 400 give a factor of 0.75. A naturalWidth of 600
        // would give 0.5, which is raised to 0.6, so the row is then wider than maxWidth.
        val fit = if (constraints.hasBoundedWidth && naturalWidth > maxWidth) {
            (maxWidth.toFloat() / naturalWidth).coerceAtLeast(0.6f)
        } else {
            1f
        }
        val scaled = if (fit < 1f) {
            // lineHeight is scaled together with fontSize to keep the line box in proportion to
            // the smaller glyphs.
            style.copy(fontSize = style.fontSize * fit, lineHeight = style.lineHeight * fit)
        } else {
            style
        }
        // "The" and the slot share a text baseline.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                "The",
                modifier = Modifier.alignByBaseline(),
                color = colors.onSurface,
                maxLines = 1,
                style = scaled,
            )
            if (clock.reducedMotion) {
                // Reduced motion: the first phase's word, static.
                Text(
                    text = TheOdu.phases.first().word,
                    modifier = Modifier.alignByBaseline(),
                    color = colors.primary,
                    maxLines = 1,
                    style = scaled,
                )
            } else {
                // All phases are laid out at once and stacked, so the slot is as wide as the
                // widest word and "The" never shifts. The clock only changes alpha and transforms,
                // so which word shows never affects layout.
                BaselineStack(modifier = Modifier.alignByBaseline()) {
                    TheOdu.phases.forEach { phase ->
                        AnimatedWord(
                            phase = phase,
                            clock = clock,
                            style = wordStyle(phase, scaled),
                            color = wordColor(phase),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The caption line for [TheOduWordmark]. Every phase's caption is stacked on
 * one baseline and faded in and out by the clock; with reduced motion only the
 * first phase's caption is shown. Hidden from accessibility.
 */
@Composable
fun TheOduCaption(clock: OduClock, modifier: Modifier = Modifier) {
    val captionStyle = FitTypeScale.micro.copy(
        fontSize = 10.5.sp,
        letterSpacing = 1.2.sp,
        lineHeight = 14.sp,
    )
    Box(
        modifier = modifier.clearAndSetSemantics { },
        contentAlignment = Alignment.TopStart,
    ) {
        if (clock.reducedMotion) {
            val whisper = TheOdu.phases.first()
            Text(caption(whisper, captionStyle), color = wordColor(whisper), maxLines = 1, style = captionStyle)
        } else {
            BaselineStack {
                TheOdu.phases.forEach { phase ->
                    Text(
                        caption(phase, captionStyle),
                        // Alpha is read in the layer block, so clock ticks don't recompose.
                        modifier = Modifier.graphicsLayer {
                            // Read in the layer block for the same reason as the letters: clock
                            // ticks only redraw the layer.
                            alpha = TheOdu.captionAlpha(phase, clock.elapsedMs)
                        },
                        color = wordColor(phase),
                        maxLines = 1,
                        style = captionStyle,
                    )
                }
            }
        }
    }
}

/**
 * Wordmark with its caption underneath, top-start aligned in a `Column`.
 * The clock defaults to [rememberOduClock].
 */
@Composable
fun TheOduLockup(modifier: Modifier = Modifier, clock: OduClock = rememberOduClock()) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Both take the same clock so the word and its caption stay in step.
        TheOduWordmark(clock = clock)
        TheOduCaption(clock = clock)
    }
}

/** The style for one phase's word. Devanagari words are drawn at 80% size in
    the Devanagari font, with no letter spacing. */
private fun wordStyle(phase: TheOdu.Phase, base: TextStyle): TextStyle = when (phase.script) {
    TheOdu.Script.LATIN -> base
    // Letter spacing is reset because the base style's tracking is not reused for Devanagari.
    TheOdu.Script.DEVANAGARI -> base.copy(
        fontSize = base.fontSize * OduFonts.DEVANAGARI_SCALE,
        fontFamily = OduFonts.devanagari,
        letterSpacing = 0.sp,
        lineHeight = base.lineHeight * OduFonts.DEVANAGARI_SCALE,
    )
}

/** The colour for one phase: name phases use the primary colour, the others
 *  the translation colour at the phase's emphasis as alpha. */
@Composable
private fun wordColor(phase: TheOdu.Phase): Color =
    if (phase.isName) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.oduTranslation.copy(alpha = phase.emphasis)
    }

/**
 * The caption text for one phase. Name phases are prefixed with the Kannada
 * name in the Kannada font at 86% of the caption size.
 */
private fun caption(phase: TheOdu.Phase, style: TextStyle): AnnotatedString = buildAnnotatedString {
    if (phase.isName) {
        withStyle(
            SpanStyle(
                fontSize = style.fontSize * OduFonts.KANNADA_SCALE,
                fontFamily = OduFonts.kannada,
                letterSpacing = 0.sp,
            )
        ) { append("ಓಡು") }
        // This separates the Kannada name from the phase caption.
        append(" ")
    }
    append(phase.caption)
}

/** One phase's word, drawn letter by letter. Each letter rises, fades and
    tilts in and out on the timing [TheOdu.letter] gives for the clock. */
@Composable
private fun AnimatedWord(phase: TheOdu.Phase, clock: OduClock, style: TextStyle, color: Color) {
    // Camera distance for the X tilt, scaled with the screen density so the
    // tilt reads as a 3-D lean rather than a flat shear.
    val cameraDistancePx = LocalDensity.current.density * 12f
    BaselineRow {
        phase.letters.forEachIndexed { index, letterText ->
            Text(
                text = letterText,
                modifier = Modifier.graphicsLayer {
                    // The clock is read inside the layer block, so each tick only redraws the
                    // layer and never recomposes or re-measures the letters.
                    val letterFrame = TheOdu.letter(
                        phase = phase,
                        index = index,
                        count = phase.letters.size,
                        timeMs = clock.elapsedMs,
                    )
                    val tEnter = FastOutSlowInEasing.transform(letterFrame.enter)
                    val tExit = FastOutSlowInEasing.transform(letterFrame.exit)

                    // The rise distance is relative to the font size.
                    val rise = RISE_EM * style.fontSize.toPx()

                    // Enter rises up into place and exit continues upward,
                    // fading and tilting with the same ease.
                    alpha = (1f - tExit) * tEnter
                    // Entering starts one rise below with tilt +TILT_DEGREES, and exiting ends one
                    // rise above with tilt -TILT_DEGREES. Example: with fontSize at 80 px, rise is
                    // 44 px. tEnter 0 gives +44 px, tEnter 1 with tExit 0 gives 0, and tExit 1
                    // gives -44 px. Alpha is nonzero only while tEnter > 0 and tExit < 1.
                    translationY = (1f - tEnter) * rise - tExit * rise
                    rotationX = (1f - tEnter) * TILT_DEGREES - tExit * TILT_DEGREES
                    cameraDistance = cameraDistancePx
                },
                color = color,
                maxLines = 1,
                style = style,
            )
        }
    }
}

/**
 * A minimal baseline-aligned row: lays out the children horizontally and offsets
 * them so their first-line text baselines coincide, and reports that baseline.
 */
@Composable
private fun BaselineRow(content: @Composable () -> Unit) {
    // Remembered without keys because the policy reads only its arguments.
    val measurePolicy = remember {
        MeasurePolicy { measurables, constraints ->
            val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
            val baselines = placeables.map { placeable ->
                placeable[FirstBaseline].let { if (it == AlignmentLine.Unspecified) placeable.height else it }
            }
            // Taking the largest baseline means every shift is zero or downward, so no child is
            // placed above the top.
            val baseline = baselines.maxOrNull() ?: 0
            val width = placeables.sumOf { it.width }
            // Each child is shifted down by (shared baseline - own baseline), and the height is
            // the lowest bottom after shifting. Example: baselines 30 and 24 with heights 40 and
            // 32 give shifts 0 and 6, so the height is max(40, 38) = 40. With no children the size
            // is 0 by 0.
            val height = placeables.indices.maxOfOrNull { baseline - baselines[it] + placeables[it].height } ?: 0
            // The shared baseline is reported so the parent Row can align this to "The" with
            // alignByBaseline.
            layout(width, height, mapOf(FirstBaseline to baseline)) {
                var x = 0
                placeables.forEachIndexed { i, placeable ->
                    placeable.placeRelative(x, baseline - baselines[i])
                    x += placeable.width
                }
            }
        }
    }
    Layout(content = content, measurePolicy = measurePolicy)
}

/**
 * The stacking counterpart of [BaselineRow]: children are drawn on top of each
 * other, offset so their first-line baselines coincide, and the shared baseline
 * is reported to the parent.
 */
@Composable
private fun BaselineStack(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val measurePolicy = remember {
        MeasurePolicy { measurables, constraints ->
            val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
            val baselines = placeables.map { placeable ->
                placeable[FirstBaseline].let { if (it == AlignmentLine.Unspecified) placeable.height else it }
            }
            val baseline = baselines.maxOrNull() ?: 0
            // The stack takes the width of its widest child, so its size does not depend on which
            // phase is visible.
            val width = placeables.maxOfOrNull { it.width } ?: 0
            val height = placeables.indices.maxOfOrNull { baseline - baselines[it] + placeables[it].height } ?: 0
            layout(width, height, mapOf(FirstBaseline to baseline)) {
                placeables.forEachIndexed { i, placeable ->
                    placeable.placeRelative(0, baseline - baselines[i])
                }
            }
        }
    }
    Layout(content = content, modifier = modifier, measurePolicy = measurePolicy)
}

/**
 * Preview body: the wordmark and caption at [clock], then a second pair at a
 * fixed later time, in the light or dark theme.
 */
@Composable
private fun WordmarkPreview(
    dark: Boolean,
    clock: OduClock,
) {
    FitnessappTheme(themeMode = if (dark) ThemeMode.DARK else ThemeMode.LIGHT) {
        Surface(color = MaterialTheme.colorScheme.background) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TheOduWordmark(clock = clock)
                TheOduCaption(clock = clock)
                Spacer(Modifier.height(12.dp))
                // A second fixed time, so the preview shows another point in the cycle beside the
                // first pair.
                val laterClock = remember { OduClock(12_500) }
                TheOduWordmark(clock = laterClock)
                TheOduCaption(clock = laterClock)
            }
        }
    }
}

@Preview(name = "TheOdu — Light (animated)", showBackground = true)
@Composable
private fun TheOduWordmarkLightPreview() = WordmarkPreview(dark = false, clock = remember { OduClock(2_000) })

@Preview(name = "TheOdu — Dark (animated)", showBackground = true)
@Composable
private fun TheOduWordmarkDarkPreview() = WordmarkPreview(dark = true, clock = remember { OduClock(2_000) })

/** The wordmark held still on its first word, for places that must not move. */
@Composable
fun TheOduWordmarkStatic(modifier: Modifier = Modifier) {
    TheOduWordmark(clock = remember { OduClock(reducedMotion = true) }, modifier = modifier)
}

@Preview(name = "TheOdu — Light (static)", showBackground = true)
@Composable
private fun TheOduWordmarkStaticPreview() =
    FitnessappTheme(themeMode = ThemeMode.LIGHT) {
        Surface(color = MaterialTheme.colorScheme.background) {
            TheOduWordmarkStatic(modifier = Modifier.padding(16.dp))
        }
    }
