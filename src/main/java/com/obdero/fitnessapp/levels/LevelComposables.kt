package com.obdero.fitnessapp.levels

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.obdero.fitnessapp.ui.theme.FitTypeScale
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.xp.LevelCalculator

/** Builds a Shape from the first path of the avatar shape's mask file. */
@Composable
fun rememberAvatarShape(shape: AvatarShape): Shape {
    val context = LocalContext.current
    // Keyed on the shape alone; the size is read inside GenericShape on every outline request, so
    // a resize needs no new key.
    return remember(shape) {
        val svg = SvgCache.load(context, shape.maskFile)
        // A mask with no nodes gives an empty command list rather than failing.
        val cmds = svg.nodes.firstOrNull()?.cmds.orEmpty()
        GenericShape { size, _ ->
            // The mask path is authored on a 0..88 canvas; scale it to the component size.
            val s = size.width / 88f
            // Uniform scale s with both offsets at -16 units, so the mask is shifted 16 units up
            // and left; at a 176 px width, s = 2 and the shift is 32 px.
            val mat = floatArrayOf(s, 0f, 0f, s, -16f * s, -16f * s)
            addPath(PreparedSvg.buildPath(cmds, mat))
        }
    }
}

/**
 * The decorative frame around an avatar. Renders the frame asset for [tier] and [shape] at
 * [size]; [animate] is passed through to the SVG renderer.
 */
@Composable
fun AvatarFrame(
    tier: FrameTier,
    shape: AvatarShape,
    size: Dp,
    modifier: Modifier = Modifier,
    animate: Boolean = true,
) {
    // The caller's modifier comes before size, so its modifiers apply ahead of the fixed size.
    SvgArt(shape.frameFile(tier), modifier.size(size), animate)
}

/*
 * Tier-explicit frame shortcuts. Each is a one-line pass-through to [AvatarFrame] that pins the
 * [FrameTier], so a call site names the frame it wants instead of threading a tier value.
 * Animation is always off for these.
 */

@Composable
fun FrameBronze(shape: AvatarShape, size: Dp, modifier: Modifier = Modifier) =
    AvatarFrame(FrameTier.BRONZE, shape, size, modifier, animate = false)

@Composable
fun FrameSilver(shape: AvatarShape, size: Dp, modifier: Modifier = Modifier) =
    AvatarFrame(FrameTier.SILVER, shape, size, modifier, animate = false)

@Composable
fun FrameGold(shape: AvatarShape, size: Dp, modifier: Modifier = Modifier) =
    AvatarFrame(FrameTier.GOLD, shape, size, modifier, animate = false)

@Composable
fun FramePlatinum(shape: AvatarShape, size: Dp, modifier: Modifier = Modifier) =
    AvatarFrame(FrameTier.PLATINUM, shape, size, modifier, animate = false)

@Composable
fun FrameDiamond(shape: AvatarShape, size: Dp, modifier: Modifier = Modifier) =
    AvatarFrame(FrameTier.DIAMOND, shape, size, modifier, animate = false)

@Composable
fun FrameAnimated30(shape: AvatarShape, size: Dp, modifier: Modifier = Modifier) =
    AvatarFrame(FrameTier.ANIMATED_30, shape, size, modifier, animate = false)

@Composable
fun FrameAnimated35(shape: AvatarShape, size: Dp, modifier: Modifier = Modifier) =
    AvatarFrame(FrameTier.ANIMATED_35, shape, size, modifier, animate = false)

@Composable
fun FrameAnimated40(shape: AvatarShape, size: Dp, modifier: Modifier = Modifier) =
    AvatarFrame(FrameTier.ANIMATED_40, shape, size, modifier, animate = false)

@Composable
fun FrameAnimated45(shape: AvatarShape, size: Dp, modifier: Modifier = Modifier) =
    AvatarFrame(FrameTier.ANIMATED_45, shape, size, modifier, animate = false)

@Composable
fun FrameAnimated50(shape: AvatarShape, size: Dp, modifier: Modifier = Modifier) =
    AvatarFrame(FrameTier.ANIMATED_50, shape, size, modifier, animate = false)

/** The emblem asset of a level band, with a content description naming the band. */
@Composable
fun LevelEmblem(
    band: LevelBand,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    SvgArt(
        band.emblemFile,
        modifier
            .size(size)
            .semantics { contentDescription = "${band.label} emblem" },
        animate = false,
    )
}

/* ───────────── Level badge (Canvas, accent-tinted) ───────────── */

/**
 * A round badge showing [level], styled by the level's [LevelBand]. Several fixed shades are
 * shifted toward the user's accent through [AccentTint].
 */
@Composable
fun LevelBadge(
    level: Int,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    val accent = fitAccent
    // The accent as an unsigned ARGB value, the source colour for AccentTint.
    val accentArgb = accent.toArgb().toLong() and 0xFFFFFFFFL
    val ringMover = Color(AccentTint.tint(0xFFFFD0A6, accentArgb))
    val athleteTop = Color(AccentTint.tint(0xFFFFA048, accentArgb))
    val athleteBottom = Color(AccentTint.tint(0xFFE5530A, accentArgb))
    val eliteMid = Color(AccentTint.tint(0xFFFF8A1F, accentArgb))
    val eliteNumber = Color(AccentTint.tint(0xFFFFB347, accentArgb))
    val measurer = rememberTextMeasurer()

    val band = LevelCalculator.levelName(level)
    val text = level.toString()
    Canvas(modifier = modifier
        .size(size)
        .semantics(mergeDescendants = false) { contentDescription = "Level $level, ${band.label}" }) {
        // The badge is authored on a 40×40 grid; k maps that grid to the current component size.
        val k = this.size.width / 40f
        val cx = 20f * k
        val cy = 20f * k
        val c = Offset(cx, cy)

        // Outer dark ring, drawn for every band.
        drawCircle(Color(0xFF121214), 18.5f * k, c)

        // Number colour: white on every band except Elite, which keeps the tinted shade.
        var textColor = eliteNumber
        when (band) {
            LevelBand.BEGINNER -> { // solid accent disc
                drawCircle(accent, 15.5f * k, c)
                textColor = Color.White
            }
            LevelBand.MOVER -> { // accent disc with a thin inner stroke
                drawCircle(accent, 15.5f * k, c)
                drawCircle(ringMover, 13.3f * k, c, style = Stroke(width = 1.3f * k))
                textColor = Color.White
            }
            LevelBand.ATHLETE -> { // diagonal gradient ring over a vertical gradient disc
                // The inner disc is drawn over the outer one, so the outer gradient shows only as
                // a band 2.2 units wide.
                disc(this, k, c, 16f, diagonal(k, 0f to Color(0xFFFFF1B0), 1f to Color(0xFFC08A25)))
                disc(this, k, c, 13.8f, Brush.verticalGradient(
                    listOf(athleteTop, athleteBottom),
                    startY = 6.2f * k,
                    endY = 33.8f * k,
                ))
                textColor = Color.White
            }
            LevelBand.ELITE -> { // gradient ring around a dark core
                disc(this, k, c, 16f, diagonal(k, 0f to Color(0xFFFFF4C2), 0.5f to eliteMid, 1f to Color(0xFFFFD27A)))
                drawCircle(Color(0xFF1E120A), 13.6f * k, c)
                // A small diamond marker at the top of the ring.
                val crown = Path().apply {
                    moveTo(20f * k, 2.2f * k); lineTo(22.2f * k, 6f * k); lineTo(20f * k, 7.6f * k)
                    lineTo(17.8f * k, 6f * k); close()
                }
                drawPath(crown, Color(0xFFFFF4C2))
            }
        }

        // Number, centred; longer numbers use a smaller size, given in grid units and converted to sp.
        val numeralUnits = when (text.length) { 1 -> 17f; 2 -> 14f; else -> 11f }
        // numeralUnits * k is in pixels; dividing by density gives sp at scale 1, and dividing by
        // fontScale cancels the user's text scale, so the numeral keeps to the grid. At 40 dp and
        // density 2, k = 2 and two digits give 28 px, which is 14 sp.
        val layout = measurer.measure(text, style = FitTypeScale.display.copy(color = textColor, fontSize = (numeralUnits * k / density / fontScale).sp))
        val tx = cx - layout.size.width / 2f
        val ty = cy - layout.size.height / 2f
        drawText(layout, topLeft = Offset(tx, ty))
    }
}

/**
 * Fills a solid disc rather than a stroke; r is in grid units and is scaled by k here.
 */
private fun disc(scope: DrawScope, k: Float, c: Offset, r: Float, b: Brush) {
    scope.drawCircle(b, r * k, c)
}

/**
 * The gradient always spans the whole 40-unit grid from top-left to bottom-right, whatever the
 * ring radius.
 */
private fun diagonal(k: Float, vararg stops: Pair<Float, Color>) =
    Brush.linearGradient(
        colorStops = *stops,
        start = Offset.Zero,
        end = Offset(40f * k, 40f * k),
    )
