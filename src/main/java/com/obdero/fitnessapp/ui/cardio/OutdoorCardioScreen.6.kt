package com.obdero.fitnessapp.ui.cardio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.obdero.fitnessapp.track.RouteSimplifier
import com.obdero.fitnessapp.track.SegmentKind
import com.obdero.fitnessapp.track.TrackPoint
import com.obdero.fitnessapp.ui.design.StatusPill
import com.obdero.fitnessapp.ui.design.StatusTone
import com.obdero.fitnessapp.ui.theme.FitShapes
import org.osmdroid.util.GeoPoint

// Simplifies a drawn route; each point's index in the list is kept as its order in the track.
fun simplifiedRoute(points: List<GeoPoint>): List<GeoPoint> =
    RouteSimplifier.simplify(points.mapIndexed { i, p -> TrackPoint(p.latitude, p.longitude, i) })
        .map { GeoPoint(it.lat, it.lng) }

@Composable
private fun WalkRunPill(kind: SegmentKind, manual: Boolean, onSet: (SegmentKind?) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // Every kind other than RUN is shown as "Walking".
    val label = if (kind == SegmentKind.RUN) "Running" else "Walking"
    Box(contentAlignment = Alignment.TopStart) {
        val text = when {
            manual -> "$label · set by you"
            else -> label
        }
        StatusPill(
            text,
            StatusTone.INFO,
            Modifier
                .clip(FitShapes.pill)
                .clickable(onClickLabel = "Set running or walking") { open = true },
            true,
        )
        // Each item closes the menu before calling onSet.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // A tick marks the current kind only when it was set by hand, so nothing is ticked
            // while the kind is auto-detected.
            listOf(SegmentKind.RUN to "Running", SegmentKind.WALK to "Walking").forEach { (k, l) ->
                DropdownMenuItem(
                    text = { Text(if (manual && k == kind) "$l ✓" else l) },
                    onClick = { open = false; onSet(k) },
                )
            }
            // The reset option appears only after a manual choice, and passing null to onSet asks
            // for the kind to be auto-detected from speed again.
            if (manual) DropdownMenuItem(
                text = { Text("Auto-detect from speed") },
                onClick = { open = false; onSet(null) },
            )
        }
    }
}
