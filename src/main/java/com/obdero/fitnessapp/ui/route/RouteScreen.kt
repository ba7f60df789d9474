/*
 * Renders the level-progress screen: a top bar, a race-bib card for the current level, a
 * horizontally scrolling elevation profile with one marker per level, and a card describing
 * whichever level is selected. RouteScreen holds the selected level as remembered state.
 * RouteProfileView reports taps through onSelect, and AidStationCard renders the chosen level. The
 * canvas drawing, the avatar offset and the invisible tap targets all take their positions from
 * xOf and the local yOf, so they line up on the same points. The auto-scroll effect uses xOf as
 * well, to centre the user's position when the profile opens.
 */
package com.obdero.fitnessapp.ui.route

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.drawText
import com.obdero.fitnessapp.data.ThemeMode
import com.obdero.fitnessapp.levels.rememberAnimationsOff
import com.obdero.fitnessapp.tips.FeatureTip
import com.obdero.fitnessapp.tips.FeatureTipAnchor
import com.obdero.fitnessapp.ui.design.Avatar
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.levels.LocalLevelStatus
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.FitTypeScale
import com.obdero.fitnessapp.ui.theme.FitnessappTheme
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitOnAccent
import com.obdero.fitnessapp.ui.theme.fitTextMuted
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.units.Units
import com.obdero.fitnessapp.xp.LevelCalculator
import com.obdero.fitnessapp.xp.LevelStatus
import com.obdero.fitnessapp.xp.RewardCatalog
import com.obdero.fitnessapp.xp.RouteProfile
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Horizontal distance between neighbouring whole-number positions; xOf(3) = 40dp + 64dp * 2 =
 * 168dp.
 */
private val SPACING = 64.dp
/**
 * Left margin before level 1, so xOf(1) is exactly 40dp.
 */
private val START = 40.dp
/**
 * Room kept to the right of the last level marker for the route tip, the end flag and its two-line
 * note.
 */
private val END = 150.dp

/**
 * The highest point a route position can reach; yOf maps the top of the elevation range here.
 */
private val PLOT_TOP = 116.dp
/**
 * The lowest point of the plotted curve; yOf maps the start elevation here, and the fill's ground
 * line sits 6dp below it.
 */
private val PLOT_BOTTOM = 250.dp
/**
 * Fixed height of the scrolling scene. The hatching and the stage dividers span all of it, and the
 * stage names are placed from its bottom edge.
 */
private val HEIGHT = 330.dp
/**
 * Length of the line from the user's dot up to the avatar; the avatar offset subtracts the same
 * value so the stem ends at the avatar's bottom edge.
 */
private val STEM = 68.dp

/** x for a route position. Levels sit on whole numbers. */
internal fun xOf(pos: Double): Dp = START + SPACING * (pos - 1.0).toFloat()

@Composable
fun RouteScreen(name: String, photoJpeg: ByteArray?, onBack: () -> Unit) {
    val status = LocalLevelStatus.current
    // Keyed on the level, so a level-up throws away the old selection and picks a fresh default.
    var selected by remember(status.level) {
        // The default is the level of the next reward from RewardCatalog.next; when that returns
        // null, it falls back to the level just above the current one.
        mutableStateOf(RewardCatalog.next(status.level)?.first ?: status.level + 1)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(screenPadding),
        verticalArrangement = Arrangement.spacedBy(FitSpacing.m),
    ) {
        TopBar(
            title = "Your route",
            navigationIcon = {
                HeaderIconButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack)
            },
        )
        // The bib and the card below read the same LevelStatus from LocalLevelStatus, so they
        // always agree on the level.
        RaceBib(status)
        RouteProfileView(
            status = status,
            name = name,
            photoJpeg = photoJpeg,
            selected = selected,
            onSelect = { selected = it },
        )
        // Receives the selection that the profile's tap targets write through onSelect.
        AidStationCard(status, selected)
    }
}

/**
 * The level, drawn as a race bib rather than a plain number: an
 * off-white card, four corner grommets and an accent band at the top.
 */
@Composable
fun RaceBib(status: LevelStatus) {
    // Fixed rather than theme-derived, so the bib reads as paper in
    // either theme.
    val paper = Color(0xFFF6F2EA)
    // Ink colours are also fixed so the text keeps its contrast on the paper colour in both
    // themes.
    val ink = Color(0xFF1B1A17)
    val inkSoft = Color(0xFF6B665C)
    val accent = fitAccent

    // Level and progress are announced as one sentence rather than
    // read piece by piece.
    val (have, need) = status.inLevel
    // Example: level 4 with 150 of 600 XP in the level reads "Level 4, <name>, 150 of 600 XP to
    // level 5".
    val spokenLevel =
        "Level ${status.level}, ${status.name.label}, ${Units.count(have)} of ${Units.count(need)} XP to level ${status.level + 1}"

    // Merging descendants makes the whole bib a single accessibility node that speaks spokenLevel
    // and not its separate texts.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(paper)
            .semantics(mergeDescendants = true) { contentDescription = spokenLevel },
    ) {
        Column {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(accent)
                    .padding(horizontal = 18.dp, vertical = 8.dp),
            ) {
                // Weight 1 lets this text take the free width, which pushes the stage label to the
                // right end of the band.
                Text(
                    "THEODU",
                    color = fitOnAccent,
                    style = FitType.eyebrow,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    status.name.label.uppercase(),
                    color = fitOnAccent,
                    style = FitType.eyebrow,
                )
            }

            // One line only, so a three-digit level stays on the same row.
            Text(
                text = bibNumber(status.level),
                style = FitType.hero.copy(color = ink, textAlign = TextAlign.Center),
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                maxLines = 1,
            )

            Column(
                Modifier
                    .padding(horizontal = 18.dp)
                    .padding(bottom = 16.dp),
            ) {
                // Progress toward the next level.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Color(0xFFDDD6C8)),
                ) {
                    // The fill fraction is have / need, so 150 of 600 fills a quarter of the
                    // track; when need is zero the fill is empty and no division takes place.
                    Box(
                        Modifier
                            .fillMaxWidth(if (need > 0) have.toFloat() / need else 0f)
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(accent),
                    )
                }
                Spacer(Modifier.height(6.dp))
                Row {
                    Text(
                        "${Units.count(have)} / ${Units.count(need)} XP to level ${status.level + 1}",
                        color = inkSoft,
                        style = FitType.caption,
                        modifier = Modifier.weight(1f),
                    )
                    // Total XP over all levels, not just progress inside the current level.
                    Text("${Units.count(status.xp)} XP", color = ink, style = FitType.label)
                }
            }
        }

        // One grommet in each corner of the card.
        val nudge = 8.dp
        // Padding inside a corner-aligned box moves each grommet in from its corner. The top two
        // get 44dp vertically so they clear the accent band.
        for (align in listOf(Alignment.TopStart, Alignment.TopEnd, Alignment.BottomStart, Alignment.BottomEnd)) {
            // The top grommets sit below the accent band.
            Box(
                Modifier
                    .align(align)
                    .padding(
                        horizontal = nudge,
                        vertical = if (align == Alignment.TopStart || align == Alignment.TopEnd) 44.dp else nudge,
                    )
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFB9B1A2)),
            )
        }
    }
}

/** The level as a bib number, zero-padded to two digits. */
private fun bibNumber(level: Int): String = level.toString().padStart(2, '0')

@Composable
private fun RouteProfileView(
    status: LevelStatus,
    name: String,
    photoJpeg: ByteArray?,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    // Highest level drawn as a marker; the curve itself runs one position further, to last + 1.
    val last = RouteProfile.lastLevel(status.level)
    // A fractional route position, so the user's dot can sit between two whole-number level
    // markers.
    val position = RouteProfile.position(status)
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val accent = fitAccent
    val grey = fitTextMuted
    val faint = fitTextSecondary
    val text = fitTextPrimary

    // The "you are here" marker pulses; with animations off it stays still.
    val reduceMotion = rememberAnimationsOff()
    // When animations are off, pulse is a constant 0 and no infinite transition is created.
    val pulse = if (reduceMotion) {
        0f
    } else {
        val transition = rememberInfiniteTransition(label = "you")
        // Runs linearly from 0 to 1 over 1.6 seconds, then starts again from 0.
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1600, easing = LinearEasing)),
            label = "pulse",
        ).value
    }

    // minE and maxE bound the elevation range that yOf normalises into 0..1.
    val minE = RouteProfile.elevation(1)
    val maxE = RouteProfile.elevation(last + 1)
    // Example: with last = 10 the scene is 40 + 64 * 9 + 150 = 766dp wide, and the final marker
    // sits at 616dp.
    val width = START + SPACING * (last - 1) + END

    /**
     * y for a route position. The square root of the normalised
     * elevation lifts the early levels and flattens the far end.
     */
    fun yOf(pos: Double): Dp {
        // Elevation at the fractional position, so the user's dot lies on the same curve as the
        // markers.
        val e = RouteProfile.elevationAt(pos)
        // Clamped to 0..1 before the root, so a value outside the range stays inside
        // PLOT_TOP..PLOT_BOTTOM. Example: 0.25 gives sqrt 0.5.
        val f = sqrt(((e - minE) / (maxE - minE)).coerceIn(0.0, 1.0))
        // Continuing that example: 250 - 134 * 0.5 = 183dp. Higher elevation means a smaller y,
        // which is higher on screen.
        return PLOT_BOTTOM - (PLOT_BOTTOM - PLOT_TOP) * f.toFloat()
    }

    // maxWidth from the constraints is the visible viewport, which the centring effect needs.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val viewport = maxWidth
        val scroll = rememberScrollState()

        // Centre the user when the profile opens, and again when the
        // level or the viewport width changes.
        LaunchedEffect(status.level, viewport) {
            // The scroll value to aim for puts the user's x at the viewport's midpoint.
            val me = with(density) { xOf(position).toPx() }
            val half = with(density) { viewport.toPx() } / 2f
            // Example: position 2 gives 104dp; with a 360dp viewport that is 104 - 180, which is
            // negative, so the scroll stays at 0 for users near the start.
            scroll.scrollTo((me - half).roundToInt().coerceAtLeast(0))
        }

        val scene = Modifier.width(width).height(HEIGHT)
        // A traversal group, so the traversalIndex values on the tap targets order them among
        // themselves in route order.
        Box(
            Modifier
                .horizontalScroll(scroll)
                .semantics { isTraversalGroup = true },
        ) {
            Box(scene) {
                // Paint order matters: the area and line split at the user, then stage labels,
                // then level markers, then the end flag, then the user's marker and stem, each
                // drawn over the last.
                Canvas(Modifier.fillMaxSize()) {
                    fun pt(pos: Double) = Offset(xOf(pos).toPx(), yOf(pos).toPx())

                    // Whole positions 1 to last + 1 give one more point than there are markers, so
                    // the line runs on past the last level.
                    val polyline = (1..last + 1).map { pt(it.toDouble()) }
                    val line = smooth(polyline)
                    // Ground line for closing the filled area, 6dp under the lowest plotted point.
                    val groundY = PLOT_BOTTOM.toPx() + 6.dp.toPx()

                    // The curve closed down to the ground line, used both as the clip for the
                    // hatching and as the gradient-filled area.
                    val filled = Path().apply {
                        addPath(line)
                        lineTo(polyline.last().x, groundY)
                        lineTo(polyline.first().x, groundY)
                        close()
                    }

                    // Ahead of the user: hatching inside the area and a
                    // dashed grey route line.
                    val userX = pt(position).x
                    // Clipping at the user's x lets one path be drawn in two styles: everything
                    // right of this edge is the part not yet climbed.
                    clipRect(left = userX, top = 0f, right = size.width, bottom = size.height) {
                        clipPath(filled) {
                            // Each stroke rises one scene height over one scene width, a 45-degree
                            // line. Starting a full height left of zero makes the strokes cover
                            // the lower-left corner too.
                            var x = -size.height
                            while (x < size.width) {
                                drawLine(
                                    color = grey.copy(alpha = 0.18f),
                                    start = Offset(x, groundY),
                                    end = Offset(x + size.height, groundY - size.height),
                                    strokeWidth = 1.dp.toPx(),
                                )
                                // Strokes are 9dp apart along the ground; clipPath keeps only the
                                // parts inside the filled area.
                                x += 9.dp.toPx()
                            }
                        }

                        // Dashes are 10dp drawn and 7dp gaps.
                        drawPath(
                            line,
                            grey,
                            style = Stroke(
                                width = 2.5.dp.toPx(),
                                cap = StrokeCap.Round,
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(10.dp.toPx(), 7.dp.toPx())),
                            ),
                        )
                    }

                    // Climbed so far: solid line over a fading accent fill.
                    clipRect(left = 0f, top = 0f, right = userX, bottom = size.height) {
                        // The gradient fades from 40% accent at PLOT_TOP to almost clear at the
                        // ground.
                        drawPath(
                            filled,
                            Brush.verticalGradient(
                                colors = listOf(accent.copy(alpha = 0.4f), accent.copy(alpha = 0.02f)),
                                startY = PLOT_TOP.toPx(),
                                endY = groundY,
                            ),
                        )
                        // Drawn after the fill so the solid line stays on top of it.
                        drawPath(line, accent, style = Stroke(width = 3.5.dp.toPx(), cap = StrokeCap.Round))
                    }

                    // Stage boundaries with big faint stage names,
                    // painted before the markers.
                    for ((boundary, name, number) in RouteProfile.stages(last)) {
                        // Half a level back from the stage's first level puts the divider midway
                        // between two markers. Example: boundary 5 gives xOf(4.5) = 264dp.
                        val bx = xOf(boundary - 0.5).toPx().coerceAtLeast(0f)
                        // No divider is drawn before the stage that starts at level 1, the start
                        // of the route.
                        if (boundary > 1) {
                            drawLine(
                                color = faint.copy(alpha = 0.5f),
                                start = Offset(bx, 0f),
                                end = Offset(bx, size.height),
                                strokeWidth = 1.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 5.dp.toPx())),
                            )
                        }
                        val big = measurer.measure(
                            name.label.uppercase(),
                            FitTypeScale.tier.copy(color = faint.copy(alpha = 0.22f)),
                        )
                        // Stage names hang from the bottom of the scene, just right of the
                        // divider.
                        drawText(big, topLeft = Offset(bx + 8.dp.toPx(), size.height - 58.dp.toPx()))
                        // The stage number goes under the big name, near the bottom edge.
                        val sub = measurer.measure(
                            number,
                            FitTypeScale.micro.copy(color = faint.copy(alpha = 0.7f), letterSpacing = 1.sp),
                        )
                        drawText(sub, topLeft = Offset(bx + 10.dp.toPx(), size.height - 20.dp.toPx()))
                    }

                    // One marker per level. A reward level is a diamond
                    // with a flag to name which reward it holds.
                    for (level in 1..last) {
                        val p = pt(level.toDouble())
                        // Levels up to and including the current one count as reached and are
                        // drawn in the accent colour.
                        val reached = level <= status.level
                        val color = if (reached) accent else grey
                        // Reward levels get a diamond, a 40dp pole, a pennant and a text tag;
                        // other levels get a plain 4dp dot.
                        if (RewardCatalog.isRewardLevel(level)) {
                            drawDiamond(p, 7.dp.toPx(), color)

                            val top = Offset(p.x, p.y - 40.dp.toPx())
                            drawLine(color, p, top, strokeWidth = 1.5.dp.toPx())
                            // A pennant at the top of the pole.
                            val flag = Path().apply {
                                moveTo(top.x, top.y)
                                lineTo(top.x + 14.dp.toPx(), top.y + 5.dp.toPx())
                                lineTo(top.x, top.y + 10.dp.toPx())
                                close()
                            }
                            drawPath(flag, color)

                            // A level with no flag text measures an empty string, so an empty tag
                            // is drawn.
                            val tag = measurer.measure(
                                text = RewardCatalog.flag(level).orEmpty(),
                                style = FitTypeScale.micro.copy(color = if (reached) text else faint),
                            )
                            // Centred on the pole and placed 2dp above its top.
                            drawText(tag, topLeft = Offset(p.x - tag.size.width / 2f, top.y - tag.size.height - 2.dp.toPx()))
                        } else {
                            drawCircle(color, 4.dp.toPx(), p)
                        }

                        // The selected level gets a ring in the text colour.
                        if (level == selected) {
                            // Radius 11dp, so the ring clears the diamond's corners, about 9.9dp
                            // from the centre.
                            drawCircle(text, 11.dp.toPx(), p, style = Stroke(width = 1.5.dp.toPx()))
                        }

                        // The level number goes under its marker; the current level is bold.
                        val n = measurer.measure(
                            level.toString(),
                            FitTypeScale.micro.copy(
                                color = if (reached) text else faint,
                                fontWeight = if (level == status.level) FontWeight.Bold else FontWeight.Medium,
                            ),
                        )
                        drawText(n, topLeft = Offset(p.x - n.size.width / 2f, p.y + 10.dp.toPx()))
                    }

                    // Past the last level: a flag and a note that the route goes on.
                    val tip = pt((last + 1).toDouble())
                    // The pole stands 30dp right of the curve's end, inside the END margin.
                    val poleX = tip.x + 30.dp.toPx()
                    val groundTip = Offset(poleX, tip.y)
                    val topTip = Offset(poleX, tip.y - 46.dp.toPx())
                    drawLine(faint, groundTip, topTip, strokeWidth = 1.5.dp.toPx())
                    // The flag is a 16 by 11dp rectangle hanging right from the top of the pole.
                    drawRect(faint, topTip, Size(16.dp.toPx(), 11.dp.toPx()))
                    val endless = measurer.measure(
                        "The route\nkeeps going",
                        FitTypeScale.micro.copy(color = faint, fontWeight = FontWeight.Normal),
                    )
                    drawText(endless, topLeft = Offset(poleX + 6.dp.toPx(), groundTip.y - 30.dp.toPx()))

                    // You are here. The pulse is a ring that grows and
                    // fades rather than the dot growing.
                    val you = pt(position)
                    // Skipped when pulse is 0, which is always the case with animations off.
                    // Example: at pulse 0.5 the ring has a 13dp radius and alpha 0.2.
                    if (pulse > 0f) {
                        drawCircle(
                            accent.copy(alpha = (1f - pulse) * 0.4f),
                            radius = 6.dp.toPx() + 14.dp.toPx() * pulse,
                            center = you,
                        )
                    }
                    // A white disc under the 5dp accent dot leaves a 2dp halo that separates it
                    // from the line.
                    drawCircle(Color.White, 7.dp.toPx(), you)
                    drawCircle(accent, 5.dp.toPx(), you)

                    // A stem up from the user's dot to the avatar.
                    drawLine(accent, you, Offset(you.x, you.y - STEM.toPx()), strokeWidth = 2.dp.toPx())
                }

                // A framed avatar stands taller than its box, so the
                // marker rises by whatever the frame adds.
                val avatarSize = 40.dp
                // A framed avatar is scaled by 120/88, so 40dp becomes about 54.5dp.
                val outer = if (status.frame != null) avatarSize * 120f / 88f else avatarSize

                // Centred on the user's x, with its bottom edge at the top of the stem.
                Box(
                    Modifier.offset {
                        IntOffset(
                            (xOf(position) - outer / 2f).roundToPx(),
                            (yOf(position) - STEM - outer).roundToPx(),
                        )
                    },
                ) {
                    FeatureTipAnchor(FeatureTip.ROUTE) {
                        Avatar(
                            name = name,
                            photoJpeg = photoJpeg,
                            size = avatarSize,
                            contentDescription = "You, ${Units.count(status.xp)} XP",
                            frame = status.frame,
                        )
                    }
                }

                // Real tap targets over the canvas, so each level can be
                // focused and read.
                for (level in 1..last) {
                    // A 48dp target centred on each marker; the offset of minus 24dp moves the
                    // box's corner onto the marker's centre.
                    Box(
                        Modifier
                            .offset {
                                IntOffset(
                                    (xOf(level.toDouble()) - 24.dp).roundToPx(),
                                    (yOf(level.toDouble()) - 24.dp).roundToPx(),
                                )
                            }
                            .size(48.dp)
                            .clip(CircleShape)
                            .clickable(
                                role = Role.Button,
                                onClickLabel = "Show this level",
                            ) { onSelect(level) }
                            .semantics {
                                // The same sentence the screen reader hears for this marker, built
                                // by markerDescription.
                                contentDescription = markerDescription(status, level)
                                // Marks the level that currently has the text-colour ring.
                                this.selected = level == selected
                                // Read in route order.
                                traversalIndex = level.toFloat()
                            },
                    )
                }
            }
        }
    }
}

/** A level marker: the diamond used for reward levels. */
private fun DrawScope.drawDiamond(center: Offset, r: Float, color: Color) {
    // A square turned 45 degrees about its centre.
    rotate(45f, center) {
        // With r = 7dp the square is 14dp a side, and each tip ends up r * sqrt 2 from the centre.
        drawRect(
            color,
            topLeft = Offset(center.x - r, center.y - r),
            size = Size(r * 2f, r * 2f),
        )
    }
}

/** A smooth curve through the points (Catmull-Rom, as cubic Béziers). */
private fun smooth(points: List<Offset>): Path = Path().apply {
    // An empty list gives an empty path; a single point gives only a moveTo.
    if (points.isEmpty()) return@apply
    moveTo(points[0].x, points[0].y)
    // One cubic Bézier curve per pair of neighbouring points.
    for (i in 0 until points.size - 1) {
        // At the ends, the first and last points stand in for their missing neighbours.
        val p0 = points[(i - 1).coerceAtLeast(0)]
        val p1 = points[i]
        val p2 = points[i + 1]
        val p3 = points[(i + 2).coerceAtMost(points.size - 1)]
        // Each control point moves one sixth of the neighbours' difference. For points (0,0),
        // (10,0), (20,10) the first segment gets controls (1.67, 0) and (6.67, -1.67).
        cubicTo(
            p1.x + (p2.x - p0.x) / 6f,
            p1.y + (p2.y - p0.y) / 6f,
            p2.x - (p3.x - p1.x) / 6f,
            p2.y - (p3.y - p1.y) / 6f,
            p2.x,
            p2.y,
        )
    }
}

/**
 * What a level marker announces to a screen reader, in one sentence:
 * the level's name, any reward at it, and whether it is passed,
 * collected, or how much XP is still needed.
 */
fun markerDescription(status: LevelStatus, level: Int): String = buildString {
    // Uses the name of the level being described, not the user's current level.
    append("Level $level, ${LevelCalculator.levelName(level).label}")
    // Reward levels also name the full reward.
    if (RewardCatalog.isRewardLevel(level)) append(", aid station, ${RewardCatalog.fullName(level)}")
    // The order matters: a reached reward level says "collected", not "passed".
    when {
        // Example: at level 5, a reward at level 5 is already collected.
        level <= status.level && RewardCatalog.isRewardLevel(level) -> append(", collected")
        level <= status.level -> append(", passed")
        else -> append(", ${Units.count(LevelCalculator.xpTo(level, status.xp))} XP to go")
    }
}

/** What is at the selected level: its reward, if any, and how far away it is. */
@Composable
private fun AidStationCard(status: LevelStatus, level: Int) {
    // level is the selection from RouteScreen; it can be above, equal to, or below the user's
    // level.
    val isReward = RewardCatalog.isRewardLevel(level)
    // Used only to tell the next reward apart from later ones in the headline.
    val next = RewardCatalog.next(status.level)?.first
    // Same rule as the markers: the current level counts as passed.
    val passed = level <= status.level

    // The headline, title and body each choose from the same passed and reward checks, so all
    // three agree.
    FitCard(Modifier.fillMaxWidth()) {
        Text(
            text = when {
                // The first matching branch wins, so passed rewards never fall through to the aid
                // station wording.
                passed && isReward -> "Collected · Level $level"
                passed -> "Passed · Level $level"
                isReward && level == next -> "Next aid station · Level $level"
                isReward -> "Aid station · Level $level"
                else -> "Level $level · ${LevelCalculator.levelName(level).label}"
            },
            style = FitType.label,
            color = fitTextSecondary,
        )
        // Levels without a reward still get a title, so the card's height does not depend on the
        // selection.
        Spacer(Modifier.height(FitSpacing.xs))
        Text(
            text = if (isReward) RewardCatalog.fullName(level) else "No reward at this level",
            style = FitType.h3,
            color = fitTextPrimary,
        )
        // Only levels not yet reached show XP still to go, in the accent colour.
        Spacer(Modifier.height(FitSpacing.xs))
        when {
            // Passed reward levels point to the Locker instead of showing XP.
            passed && isReward -> Text(
                "Collected. It's in your Locker.",
                style = FitType.body,
                color = fitTextSecondary,
            )
            // A passed level without a reward.
            passed -> Text(
                "You've passed this level.",
                style = FitType.body,
                color = fitTextSecondary,
            )
            else -> Text(
                "${Units.count(LevelCalculator.xpTo(level, status.xp))} XP to go",
                style = FitType.body,
                color = fitAccent,
            )
        }
    }
}

/**
 * Renders the bib in the light theme.
 */
@Preview
@Composable
private fun RaceBibLightPreview() {
    // Both previews share one body and differ only in the theme mode passed to it.
    RaceBibPreview(ThemeMode.LIGHT)
}

/**
 * Renders the bib in the dark theme.
 */
@Preview
@Composable
private fun RaceBibDarkPreview() {
    // Shows the fixed paper colours against the dark theme.
    RaceBibPreview(ThemeMode.DARK)
}

/**
 * Wraps the bib in the app theme so fitAccent and fitOnAccent resolve.
 */
@Composable
private fun RaceBibPreview(mode: ThemeMode) {
    // The theme mode is passed through unchanged to FitnessappTheme.
    FitnessappTheme(mode) {
        // 16dp of padding keeps the rounded corners clear of the preview edge.
        Box(Modifier.fillMaxWidth().padding(16.dp)) {
            // The XP comes from LevelCalculator.totalXpForLevel(10); the other LevelStatus fields
            // keep their defaults.
            RaceBib(
                LevelStatus(xp = LevelCalculator.totalXpForLevel(10)),
            )
        }
    }
}
