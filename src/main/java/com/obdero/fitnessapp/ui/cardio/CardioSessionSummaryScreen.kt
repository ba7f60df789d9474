/*
 * Shows the summary of one finished cardio session, indoor or outdoor, from the view model's
 * session and route-point flows. While the session is still null only a loading box is drawn; once
 * it arrives the screen builds one lazy list of header, optional system-stop notice, route map,
 * walk/run card, metric tiles, XP, splits, notes and actions. Outdoor sessions add the map,
 * segments, splits, rename and card sharing, and indoor sessions get plain-text sharing instead.
 * Four remembered flags open the rename, notes, delete and keep-running overlays drawn after the
 * list, and their edits go back through the view model.
 */
package com.obdero.fitnessapp.ui.cardio

import com.obdero.fitnessapp.service.TrackingDiagnostics
import android.graphics.Paint
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.ViewCompat
import com.obdero.fitnessapp.track.Segment
import com.obdero.fitnessapp.track.SessionSegments
import com.obdero.fitnessapp.track.Split
import com.obdero.fitnessapp.track.Splits
import com.obdero.fitnessapp.track.TrackRecorder
import com.obdero.fitnessapp.ui.design.ActivityNames
import com.obdero.fitnessapp.ui.design.ConfirmDialog
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.design.ListRow
import com.obdero.fitnessapp.ui.design.LoadingBox
import com.obdero.fitnessapp.ui.design.LocalAppSettings
import com.obdero.fitnessapp.ui.design.LocalSnackbarHostState
import com.obdero.fitnessapp.ui.design.MetricTile
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.design.SecondaryButton
import com.obdero.fitnessapp.ui.design.SectionHeader
import com.obdero.fitnessapp.ui.design.TextEditDialog
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.design.shareText
import com.obdero.fitnessapp.ui.design.cardShape
import com.obdero.fitnessapp.ui.levels.LocalLevelRepository
import com.obdero.fitnessapp.ui.levels.XpBar
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.LocalFitPalette
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitError
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.Units
import com.obdero.fitnessapp.xp.XpRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline

/**
 * Composes the session summary; the map, splits and walk/run parts are only built for outdoor
 * sessions with enough data.
 */
@Composable
fun CardioSessionSummaryScreen(
    viewModel: CardioSessionSummaryViewModel,
    onBack: () -> Unit,
    onShareCard: (Long) -> Unit
) {
    val context = LocalContext.current
    val settings = LocalAppSettings.current
    val units = settings.unitSystem
    val snackbar = LocalSnackbarHostState.current
    val scope = rememberCoroutineScope()
    // Both flows are collected here, so a change to the session or its route recomposes the whole
    // screen.
    val session by viewModel.session.collectAsState()
    val routePoints by viewModel.routePoints.collectAsState()
    // The overlay flags sit above the early return, so they keep their slots and values while the
    // loading box is shown.
    var editNotes by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var showKeepRunning by remember { mutableStateOf(false) }
    // Nothing below runs until a session has been emitted; until then the loading box fills the
    // screen.
    val current = session ?: run {
        LoadingBox(Modifier.fillMaxSize())
        return
    }
    // Outdoor-only features all key off this string comparison, so any other type value is handled
    // as indoor.
    val isOutdoor = current.type == "outdoor"
    // Whether an outdoor run was ended by the system rather than the user.
    // Checked off the main thread; false until the check has finished.
    val closedBySystem by produceState(initialValue = false, key1 = current.id) {
        value = if (isOutdoor) {
            withContext(Dispatchers.IO) {
                // Whether the tracking service linked this session to a run the system cut short.
                TrackingDiagnostics.savedClosedBySystem(context, current.id)
            }
        } else {
            false
        }
    }
    // Indoor sessions get an empty list, which hides the walk/run card and the per-split run/walk
    // tags further down.
    val segments = if (isOutdoor) current.segmentList else emptyList()

    // Share a session: a snackbar when sharing is turned off, the share card
    // for outdoor runs, plain text for the rest.
    fun share() {
        // The snackbar is shown from a coroutine because showSnackbar suspends until it is
        // dismissed.
        if (!settings.shareActivityData) {
            scope.launch {
                snackbar.showSnackbar(
                    "Sharing is off — turn on \"Share activity data\" in Profile details"
                )
            }
        } else if (isOutdoor) {
            // Outdoor runs only pass the id on; building the card is left to the caller.
            onShareCard(current.id)
        } else {
            // The indoor text combines duration, step count and distance in the user's unit
            // system.
            context.shareText(
                "My indoor session",
                "${ActivityNames.of("indoor")} on TheODU: " +
                    "${Units.durationClock(current.durationSec)}, " +
                    "${Units.count(current.steps)} steps, " +
                    "${Units.distance(current.distanceMeters, units)}."
            )
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenPadding,
        verticalArrangement = Arrangement.spacedBy(FitSpacing.m)
    ) {
        item {
            // Outdoor sessions show their editable name; other types get a title made from type
            // and activity kind.
            TopBar(
                title = if (isOutdoor) current.name else
                    ActivityNames.title(current.type, current.activityKind),
                navigationIcon = {
                    HeaderIconButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack)
                },
                actions = {
                    Row {
                        // Renaming is offered only for outdoor sessions, matching the name shown
                        // in the title.
                        if (isOutdoor) {
                            HeaderIconButton(
                                Icons.Outlined.EditNote,
                                "Rename session",
                                { renaming = true }
                            )
                        }
                        HeaderIconButton(Icons.Outlined.Share, "Share session", ::share)
                    }
                }
            )
        }
        // Stays hidden while the IO check is running, because the produced value starts as false.
        if (closedBySystem) {
            item {
                ClosedBySystemNotice(onKeepRunning = { showKeepRunning = true })
            }
        }
        // Map preview
        if (isOutdoor && routePoints.size >= 2) {
            item {
                // Read here in composable scope because the map's update lambda is not a
                // composable and cannot read the palette itself.
                val palette = LocalFitPalette.current
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(260.dp)
                        .clip(cardShape)
                ) {
                    // The factory runs once to create the MapView, while the update block reruns
                    // on recomposition and rebuilds the overlays from the current points.
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { ctx ->
                            MapView(ctx).apply {
                                // The zoom of 16 is only a starting value; fitRoute replaces it
                                // once the route bounds are applied.
                                setTileSource(TileSourceFactory.MAPNIK)
                                setMultiTouchControls(true)
                                controller.setZoom(16.0)
                            }
                        },
                        update = { map ->
                            // Match the map style to the app theme.
                            MapStyle.apply(map, palette.isDark, palette.surface.toArgb())
                            map.overlays.clear()
                            // One polyline per run/walk leg, coloured by its kind.
                            val density = map.resources.displayMetrics.density
                            val lines = colouredRoute(routePoints, segments).map { (segKind, pts) ->
                                Polyline().apply {
                                    // Each leg's points are simplified for drawing only; the
                                    // bounds below still use the full point list.
                                    setPoints(simplifiedRoute(pts))
                                    // When no colour is known for the segment kind, the leg is
                                    // drawn in the theme accent.
                                    outlinePaint.color = SegmentColors.of(segKind)?.toArgb()
                                        ?: palette.accent.toArgb()
                                    outlinePaint.strokeWidth = 4f * density
                                    outlinePaint.strokeCap = Paint.Cap.ROUND
                                    outlinePaint.strokeJoin = Paint.Join.ROUND
                                    outlinePaint.isAntiAlias = true
                                }
                            }
                            map.overlays.addAll(lines)
                            // Fit the whole route in view.
                            val bounds = Polyline().apply {
                                setPoints(routePoints.map { GeoPoint(it.lat, it.lng) })
                            }.getBounds()
                            // fitRoute centres instead of zooming when the box
                            // has no span (a single point).
                            fitRoute(map, bounds, padding = 48)
                            map.invalidate()
                        }
                    )
                }
            }
        }
        // Only outdoor sessions that have segments get the walk/run card.
        if (segments.isNotEmpty()) {
            item { WalkRunCard(segments, units) }
        }
        // The first two rows switch layout on moving time: with movingSec above 0 they show
        // moving, elapsed / distance, pace; with 0 they show duration, distance / pace alone in
        // the second row.
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // activeSec feeds this tile under both labels, and only the label changes with
                // moving time.
                MetricTile(
                    value = Units.durationClock(current.activeSec),
                    label = if (current.movingSec > 0) "Moving time" else "Duration",
                    modifier = Modifier.weight(1f)
                )
                // With a moving time, elapsed time gets its own tile;
                // otherwise the slot goes to distance instead.
                if (current.movingSec > 0) {
                    MetricTile(
                        value = Units.durationClock(current.durationSec),
                        label = "Elapsed time",
                        modifier = Modifier.weight(1f)
                    )
                } else {
                    MetricTile(
                        value = Units.distance(current.distanceMeters, units),
                        label = "Distance",
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Distance moves to this row only when elapsed time has taken its place in the row
                // above.
                if (current.movingSec > 0) {
                    MetricTile(
                        value = Units.distance(current.distanceMeters, units),
                        label = "Distance",
                        modifier = Modifier.weight(1f)
                    )
                }
                // Pace is formatted and labelled for the user's unit system.
                MetricTile(
                    value = Units.paceValue(current.avgPace, units),
                    label = Units.paceLabel(units, "Avg pace"),
                    modifier = Modifier.weight(1f)
                )
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                MetricTile(
                    value = Units.count(current.steps),
                    label = "Steps",
                    modifier = Modifier.weight(1f)
                )
                MetricTile(
                    value = Units.calories(current.caloriesBurned),
                    label = "kcal",
                    modifier = Modifier.weight(1f)
                )
            }
        }
        // Below one metre the step-estimated gap is treated as nothing and the note is left out.
        if (isOutdoor && current.stepGapMeters >= 1.0) {
            item {
                // Distance estimated from steps is in the total above, but
                // has no route on the map.
                Text(
                    "Includes " + Units.distance(current.stepGapMeters, units) +
                        " estimated from your steps while TheODU wasn't tracking " +
                        "(no GPS route for that part).",
                    style = FitType.caption,
                    color = fitTextSecondary
                )
            }
        }
        // The XP card is keyed by syncId and draws nothing until an award has been observed.
        item { SessionXp(current.syncId, current.activeSec) }

        // Per-unit splits with the fastest one called out (outdoor sessions only).
        val splitUnitMeters = if (units == UnitSystem.METRIC) 1000.0 else 1609.344
        // Splits are built from the decoded split marks, total distance and moving time; indoor
        // sessions get none, so the section is hidden.
        val splits = if (isOutdoor) Splits.of(
            TrackRecorder.decodeMarks(current.splitMarks),
            current.distanceMeters,
            current.movingSec,
            splitUnitMeters
        ) else emptyList()
        if (splits.isNotEmpty()) {
            item {
                SectionHeader("Splits")
            }
            item { SplitsTable(splits, splitUnitMeters, units, segments) }
        }
        // The header action reads Add or Edit depending on whether the notes are blank, but both
        // open the same dialog.
        item {
            SectionHeader(
                title = "Notes",
                actionLabel = if (current.notes.isBlank()) "Add" else "Edit",
                onAction = { editNotes = true }
            )
        }
        item {
            // Blank notes, including whitespace-only ones, show an invitation row rather than an
            // empty card.
            if (current.notes.isBlank()) {
                ListRow(
                    icon = Icons.Outlined.EditNote,
                    iconTint = fitAccent,
                    title = "Add a note",
                    subtitle = "How did it feel? Route, weather, shoes…",
                    onClick = { editNotes = true }
                )
            } else {
                FitCard(Modifier.fillMaxWidth(), onClick = { editNotes = true }) {
                    Text(current.notes, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(FitSpacing.m)
            ) {
                // Delete only raises the confirmation flag; nothing is removed until the dialog is
                // confirmed.
                SecondaryButton(
                    text = "Delete",
                    onClick = { confirmDelete = true },
                    modifier = Modifier.weight(1f),
                    icon = Icons.Outlined.Delete,
                    color = fitError
                )
                SecondaryButton(
                    text = "Share",
                    onClick = ::share,
                    modifier = Modifier.weight(1f),
                    icon = Icons.Outlined.Share
                )
            }
        }
        item { PrimaryButton("Done", onBack) }
        item { Spacer(Modifier.height(FitSpacing.l)) }
    }

    // The overlays are composed after the list, so they draw over it and each shows while its flag
    // is true.
    if (showKeepRunning) {
        KeepRunningSheet(onDismiss = { showKeepRunning = false })
    }

    // Saving goes straight to viewModel.rename with the dialog's text.
    if (renaming) {
        TextEditDialog(
            title = "Session name",
            initial = current.name,
            placeholder = "Outdoor run",
            onDismiss = { renaming = false },
            onSave = viewModel::rename
        )
    }
    if (editNotes) {
        TextEditDialog(
            title = "Session notes",
            initial = current.notes,
            placeholder = "Evening outdoor session",
            onDismiss = { editNotes = false },
            onSave = viewModel::updateNotes
        )
    }
    // onBack is handed to the view model's delete, so navigating back is left to it rather than to
    // this screen.
    if (confirmDelete) {
        ConfirmDialog(
            title = "Delete this session?",
            message = "It will be removed from your history, stats and route. " +
                "That day's goals and your streak are updated to match.",
            confirmLabel = "Delete",
            onConfirm = { viewModel.delete(onBack) },
            onDismiss = { confirmDelete = false },
            destructive = true
        )
    }
}

/**
 * Per-unit splits table with the fastest unit called out, and — when the
 * session has walked stretches — a run/walk tag per split.
 */
@Composable
private fun SplitsTable(
    splits: List<Split>,
    unitMeters: Double,
    units: UnitSystem,
    segments: List<Segment> = emptyList()
) {
    // fastest is chosen by Splits over the whole list for the given unit length.
    val fastest = Splits.fastest(splits, unitMeters)
    // Running prefix sums: the distance at which each split starts.
    val starts = splits.runningFold(0.0) { acc, s -> acc + s.meters }
    FitCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(FitSpacing.s)) {
            // Each row asks SessionSegments for a tag over that split's distance range; a null tag
            // leaves the tag column out.
            splits.forEachIndexed { index, split ->
                val tag = SessionSegments.tag(
                    segments, starts[index], starts[index] + split.meters
                )
                // The 0.5 m allowance lets a 999.6 m split still count as a full kilometre, while
                // a 420 m remainder is labelled by its distance.
                val isFullUnit = split.meters >= unitMeters - 0.5
                // With only one split there is nothing to compare against, so no row is marked
                // fastest.
                val isFastest = split == fastest && splits.size > 1
                val label = if (isFullUnit) {
                    // Full units are numbered by split.index, for example Km 3 or Mile 3.
                    val unitName = if (units == UnitSystem.METRIC) "Km" else "Mile"
                    "$unitName ${split.index}"
                } else {
                    Units.distance(split.meters, units)
                }
                val pace = Units.paceValue(split.secPerMeter, units)
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                    if (tag != null) {
                        Text(
                            tag,
                            style = MaterialTheme.typography.labelMedium,
                            // The spoken name keeps the tag from relying on colour alone.
                            color = when (tag) {
                                "R" -> SegmentColors.Run
                                "W" -> SegmentColors.Walk
                                else -> fitTextSecondary
                            },
                            modifier = Modifier
                                .width(46.dp)
                                .semantics {
                                    // A spoken name replaces the one-letter tag for screen
                                    // readers; tags other than R and W are read as run and walk.
                                    contentDescription = when (tag) {
                                        "R" -> "Run"
                                        "W" -> "Walk"
                                        else -> "Run and walk"
                                    }
                                }
                        )
                    }
                    Text(
                        text = if (isFullUnit) label else "$label · $pace",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = if (isFastest) FontWeight.SemiBold else null,
                        color = if (isFastest) fitAccent
                        else MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.weight(1f)
                    )
                    // The unit text comes from paceLabel with an empty base label, trimmed of
                    // spaces, and the fastest row adds the Fastest marker.
                    Text(
                        text = if (isFastest) "${pace} ${Units.paceLabel(units, "").trim()} · Fastest"
                        else "$pace ${Units.paceLabel(units, "").trim()}",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = if (isFastest) FontWeight.SemiBold else null,
                        color = if (isFastest) fitAccent
                        else fitTextSecondary
                    )
                }
            }
        }
    }
}

/**
 * Shows the XP awarded for this session next to the session's XP cap for its active time.
 */
@Composable
private fun SessionXp(syncId: String, activeSec: Int) {
    // Without a level repository in the composition the card is skipped.
    val levels = LocalLevelRepository.current ?: return
    // collectAsState starts at null, so the card stays hidden until the repository emits an award
    // for this syncId.
    val award by levels.observeSessionAward(syncId).collectAsState(initial = null)
    val earned = award ?: return
    // cap is what the active time alone would earn, which tells a session that hit the daily limit
    // apart from one too short to earn anything.
    val cap = XpRules.sessionXp(activeSec)
    // With an earned amount the footnote shows it; with 0 earned but a positive cap the daily
    // limit is blamed; with a cap of 0 the session was too short.
    val footnote = when {
        earned.amount > 0 -> "+${earned.amount} XP"
        cap > 0 -> "+0 XP · daily session XP maxed"
        else -> "+0 XP · sessions earn XP from 10 minutes"
    }
    FitCard(Modifier.fillMaxWidth()) {
        Text(
            footnote,
            style = MaterialTheme.typography.titleSmall,
            color = if (earned.amount > 0) fitAccent
            else fitTextSecondary
        )
        Spacer(Modifier.height(FitSpacing.s))
        // The bar shows the earned XP on a 60 XP scale, also when it is zero.
        XpBar(earned.amount / XpRules.SESSION_DAILY_CAP.toFloat())
    }
}

/**
 * Fit the route's bounds in view, once the MapView has been laid out.
 */
private fun fitRoute(
    map: MapView,
    bounds: BoundingBox,
    padding: Int
) {
    // The fit is wrapped in a lambda so it can run now or from the layout listener with the same
    // logic.
    val applyFit = {
        if (map.width > padding * 2 && map.height > padding * 2) {
            // The longitude span is checked with the date-line aware getter, so a route crossing
            // 180° still counts as having width.
            if (bounds.latitudeSpan > 0 && bounds.longitudeSpanWithDateLine > 0) {
                map.zoomToBoundingBox(bounds, false, padding)
            } else {
                // Single point — just centre.
                map.controller.setCenter(bounds.centerWithDateLine)
            }
        }
    }
    // A view that is laid out but has a pending layout request may still change size, so the fit
    // waits for the next pass.
    if (ViewCompat.isLaidOut(map) && !map.isLayoutRequested) {
        applyFit()
    } else {
        // Not laid out yet: fit after the next layout pass.
        map.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                // The listener removes itself first, so the fit runs only once and later layouts
                // do not undo the user's panning or zooming.
                v.removeOnLayoutChangeListener(this)
                applyFit()
            }
        })
    }
}
