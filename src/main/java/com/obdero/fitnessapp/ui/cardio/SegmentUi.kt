/*
 * Turns cardio session segments into log text, coloured map lines and a detail timeline card. The
 * text helpers format distance, moving time and pace through Units. colouredRoute first splits the
 * GPS trace at gaps with RouteBreaks.split, using point timestamps. colouredStretch then tags each
 * point with SessionSegments.kindAt and groups runs of the same kind. WalkRunCard draws a strip in
 * which each segment's width is its share of the total moving seconds, followed by one row for
 * each SessionSegments.totals entry.
 */
package com.obdero.fitnessapp.ui.cardio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.RoutePoint
import com.obdero.fitnessapp.track.RouteBreaks
import com.obdero.fitnessapp.track.SessionSegments
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.Units

/**
 * One segment line, e.g. "Walk 4.00 km · 43:11 · 10:47/km".
 */
fun segmentLine(t: SessionSegments.Totals, units: UnitSystem): String =
    "${t.kind.label} ${Units.distance(t.meters, units)} · " +
        "${Units.durationClock(t.movingSec)} · " +
        "${Units.paceValue(t.pace, units)} ${Units.paceLabel(units, "").trim()}"

/**
 * The distance headline for a session log line. An outdoor session whose
 * segments are titled "Walk + run" reads "Walk 4.00 km · Run 1.55 km";
 * everything else shows the plain total distance.
 */
fun sessionDistanceLine(s: CardioSession, units: UnitSystem): String =
    sessionDistanceLine(s.type, s.distanceMeters, s.segments, units)

/** Overload for rows that don't have the whole entity. */
fun sessionDistanceLine(
    type: String, meters: Double, encodedSegments: String, units: UnitSystem,
): String {
    // Decoding happens only for the "outdoor" type with a non-blank encoded string; every other
    // case goes straight to the plain-distance fallback.
    val segs = if (type == "outdoor" && encodedSegments.isNotBlank())
        SessionSegments.decode(encodedSegments) else emptyList()
    // The joined form is used only when the title is exactly "Walk + run". It gives one "label
    // distance" part per totals entry, in the order totals returns them.
    if (segs.isNotEmpty() && SessionSegments.title(segs) == "Walk + run") {
        return SessionSegments.totals(segs).joinToString(" · ") {
            "${it.kind.label} ${Units.distance(it.meters, units)}"
        }
    }
    // The fallback uses the stored total distance, not a sum over segments.
    return Units.distance(meters, units)
}

/**
 * The detail map: the GPS trace split at every GPS gap, then each stretch
 * split at every kind change, so nothing is joined across a gap. Sessions
 * without segments give one line with no kind.
 */
fun colouredRoute(
    points: List<RoutePoint>,
    segments: List<com.obdero.fitnessapp.track.Segment>,
): List<Pair<com.obdero.fitnessapp.track.SegmentKind?, List<org.osmdroid.util.GeoPoint>>> =
    RouteBreaks.split(points) { it.timestamp }
        .flatMap { colouredStretch(it, segments) }

/**
 * Works on one gap-free stretch, so its pieces never bridge a GPS gap.
 */
private fun colouredStretch(
    points: List<RoutePoint>,
    segments: List<com.obdero.fitnessapp.track.Segment>,
): List<Pair<com.obdero.fitnessapp.track.SegmentKind?, List<org.osmdroid.util.GeoPoint>>> {
    if (points.isEmpty()) return emptyList()
    // With no segments, the whole stretch becomes a single line with a null kind. A stretch of
    // fewer than two points yields nothing, since a line needs at least two.
    if (segments.isEmpty()) return listOf(
        null to points.map { org.osmdroid.util.GeoPoint(it.lat, it.lng) },
    ).filter { it.second.size >= 2 }
    // Group consecutive points of the same kind into one piece.
    val pieces = mutableListOf<Pair<com.obdero.fitnessapp.track.SegmentKind?, MutableList<org.osmdroid.util.GeoPoint>>>()
    for (p in points) {
        val kind = SessionSegments.kindAt(segments, p.timestamp)
        val geo = org.osmdroid.util.GeoPoint(p.lat, p.lng)
        val last = pieces.lastOrNull()
        // When the kind changes, the new point is appended to the previous piece and also starts
        // the next one. For example, kinds W, W, R, R give W:[p1,p2,p3] and R:[p3,p4], so the two
        // lines share p3.
        if (last != null && last.first == kind) last.second.add(geo) else {
            last?.second?.add(geo)   // join across the kind boundary so lines meet
            pieces.add(kind to mutableListOf(geo))
        }
    }
    // Every piece but the last gains the next piece's first point, so only the last piece can be
    // left with one point. That point is dropped here, but it already ends the previous piece.
    return pieces.filter { it.second.size >= 2 }
}

/**
 * Detail-card timeline: a proportional colour strip + the per-segment
 * totals.
 */
@Composable
fun WalkRunCard(
    segments: List<com.obdero.fitnessapp.track.Segment>,
    units: UnitSystem,
    modifier: Modifier = Modifier,
) {
    // Clamping to 1 avoids dividing by zero when every segment has zero moving seconds. In that
    // case the filter below draws no boxes at all.
    val totalSec = segments.sumOf { it.movingSec }.coerceAtLeast(1)
    val totals = SessionSegments.totals(segments)
    FitCard(modifier.fillMaxWidth()) {
        // Proportional strip — the whole session, timeline-shaped.
        Row(
            Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp))
                .semantics {
                    // The spoken description lists every segment, including zero-second ones that
                    // the strip leaves out.
                    contentDescription = "Timeline: " + segments.joinToString(", ") {
                        "${it.kind.label.lowercase()} ${Units.durationClock(it.movingSec)}"
                    }
                },
        ) {
            // Zero-second segments are skipped because Compose's weight must be greater than zero.
            // For example, 600 s of walking and 1800 s of running give weights 0.25 and 0.75.
            segments.filter { it.movingSec > 0 }.forEach { s ->
                Box(
                    Modifier.weight(s.movingSec.toFloat() / totalSec)
                        .height(8.dp)
                        .background(SegmentColors.of(s.kind)!!),
                )
            }
        }
        Spacer(Modifier.height(FitSpacing.M))
        Column(verticalArrangement = Arrangement.spacedBy(FitSpacing.S)) {
            // The strip has one box per segment, but this list has one row per totals entry.
            totals.forEach { t ->
                Row(
                    Modifier.semantics(mergeDescendants = true) {},
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The dot uses the same colour lookup as the strip, so each row matches its
                    // strip colour.
                    Box(
                        Modifier.size(10.dp).clip(CircleShape)
                            .background(SegmentColors.of(t.kind)!!),
                    )
                    Spacer(Modifier.width(FitSpacing.S))
                    // The second line uses the same distance, clock and pace format as
                    // segmentLine, but without the kind label, which is shown in the line above.
                    Column {
                        Text(t.kind.label, color = fitTextPrimary, style = FitType.label)
                        Text(
                            "${Units.distance(t.meters, units)} · " +
                                "${Units.durationClock(t.movingSec)} · " +
                                "${Units.paceValue(t.pace, units)} ${Units.paceLabel(units, "").trim()}",
                            color = fitTextSecondary, style = FitType.body,
                        )
                    }
                }
            }
        }
    }
}
