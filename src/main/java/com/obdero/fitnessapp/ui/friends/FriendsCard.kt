package com.obdero.fitnessapp.ui.friends

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.friends.CardRow
import com.obdero.fitnessapp.friends.Leaderboard
import com.obdero.fitnessapp.levels.FrameTier
import com.obdero.fitnessapp.levels.rememberAnimationsOff
import com.obdero.fitnessapp.ui.design.Avatar
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.streak.FlameColors
import com.obdero.fitnessapp.ui.streak.FlameIcon
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitBorder
import com.obdero.fitnessapp.ui.theme.fitInfo
import com.obdero.fitnessapp.ui.theme.fitTextMuted
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.units.Units
import java.time.LocalDate

/** How long a rank slide takes, in ms. */
const val RANK_SLIDE_MS = 250
private val RANK_WIDTH = 32.dp
private val AVATAR_SLOT = 56.dp

/**
 * The Friends card: rank-ordered people rows (today's steps + a streak mark,
 * steps-weighted bar) with the add-friend / requests tail rows inside the card.
 * Draws nothing while the state is loading.
 */
@Composable
fun FriendsCard(
    state: FriendsCardState,
    onOpen: () -> Unit,
    onAddFriend: () -> Unit,
    onHide: () -> Unit,
) {
    // Still loading — draw nothing yet.
    if (state.loading) return

    // Bar reference: the leader's steps, person rows only.
    val leader = state.rows.filterIsInstance<CardRow.Person>()
        .maxOfOrNull { it.entry.steps ?: 0 } ?: 0
    FitCard(modifier = Modifier.fillMaxWidth()) {
        // The slide pitch adds FitSpacing.S per step, so this spacing and the gap passed to
        // slideOnRankChange must stay equal.
        Column(verticalArrangement = Arrangement.spacedBy(FitSpacing.S)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Friends today",
                    color = fitTextPrimary,
                    style = FitType.h3,
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() },
                )
                TextButton(onClick = onOpen) {
                    Text("View all", style = FitType.caption, color = fitAccent)
                }
                // The hide option is offered only while the user has no friends.
                if (!state.hasFriends) {
                    var menu by remember { mutableStateOf(false) }
                    Box {
                        IconButton(onClick = { menu = true }) {
                            Icon(
                                Icons.Filled.MoreVert,
                                contentDescription = "More options",
                                tint = fitTextSecondary,
                            )
                        }
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            DropdownMenuItem(
                                text = { Text("Hide friends card") },
                                onClick = { menu = false; onHide() },
                            )
                        }
                    }
                }
            }
            // With animations off, rank changes don't slide.
            val animate = !rememberAnimationsOff()
            // Gap between rows in px, part of the slide distance.
            val gap = with(LocalDensity.current) { FitSpacing.S.toPx() }
            state.rows.forEachIndexed { index, row ->
                when (row) {
                    is CardRow.Person -> key(row.entry.uid) {
                        // The index counts every entry in state.rows, including the add-friend
                        // row.
                        PersonRow(row, leader, state.now, state.today,
                            Modifier.slideOnRankChange(index, gap, animate))
                    }
                    CardRow.AddFriend -> AddFriendSlot(onAddFriend)
                }
            }
            // Zero or a negative count shows no requests row.
            if (state.incomingRequests > 0) {
                // Tapping the requests row opens the friends page.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        // M3's 48dp touch-target floor so the row reads as tappable.
                        .heightIn(min = 48.dp)
                        .clickable(role = Role.Button, onClick = onOpen),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        friendRequestsLabel(state.incomingRequests),
                        color = fitAccent,
                        style = FitType.label,
                        modifier = Modifier.weight(1f),
                    )
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null, // TalkBack reads the label beside it
                        tint = fitAccent,
                    )
                }
            }
        }
    }
}

/**
 * Only exactly 1 takes the singular, so 0 reads "0 friend requests".
 */
internal fun friendRequestsLabel(count: Int): String =
    if (count == 1) "1 friend request" else "$count friend requests"

internal fun requestsLabel(count: Int): String =
    if (count == 1) "1 request" else "$count requests"

// Screen-reader summary of a person row. The rank badge, frame ring and bar are
// non-textual, so the description spells out rank, name, steps, streak and sync age.
internal fun personDescription(row: CardRow.Person, now: Long, today: LocalDate): String {
    val e = row.entry
    val parts = mutableListOf<String>()
    // Unranked rows leave out the rank and start with the name.
    row.rank?.let { parts += "Rank $it" }
    parts += if (e.isMe) "You" else e.name
    parts += e.steps?.let { "${Units.count(it)} steps" } ?: "no steps synced today"
    if (Leaderboard.showStreak(e, today)) {
        parts += "${e.streak}-day streak" + if (e.streakTodayDone) ", done today" else ""
    }
    // Same rule as the visible age caption in PersonRow. Your own row, and rows without both steps
    // and a sync time, get no age.
    if (!e.isMe && e.steps != null && e.stepsUpdatedAt != null) {
        parts += Leaderboard.stepsAgeSpoken(e.stepsUpdatedAt, now)
    }
    return parts.joinToString(", ")
}

@Composable
private fun PersonRow(row: CardRow.Person, leaderSteps: Int, now: Long, today: LocalDate, modifier: Modifier = Modifier) {
    val e = row.entry
    val description = personDescription(row, now, today)
    // frameId must equal an enum constant name exactly. A null or unknown id gives no frame.
    val tier = e.frameId?.let { id -> FrameTier.entries.firstOrNull { it.name == id } }
    Row(
        modifier = modifier
            .fillMaxWidth()
            // M3's 48dp touch-target floor, same as the add-friend / requests rows.
            .heightIn(min = 48.dp)
            // The children's semantics are replaced by one spoken summary.
            .clearAndSetSemantics { contentDescription = description },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.width(RANK_WIDTH),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Unranked rows leave the slot empty.
            row.rank?.let { pos ->
                if (pos == 1) {
                    Icon(
                        Icons.Filled.Star,
                        contentDescription = null, // decorative — the description says rank 1
                        modifier = Modifier.size(14.dp),
                        tint = FlameColors.gold,
                    )
                }
                Text(pos.toString(), color = fitTextSecondary, style = FitType.label)
            }
        }
        Box(
            modifier = Modifier.size(AVATAR_SLOT),
            contentAlignment = Alignment.Center,
        ) {
            Avatar(name = e.name, photoJpeg = e.photoJpeg, frame = tier, size = 40.dp)
        }
        Spacer(Modifier.width(FitSpacing.S))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long name shrink and ellipsize only when the
                // streak needs room. The streak stays next to the name instead of being pushed to
                // the row's end.
                Text(
                    if (e.isMe) "You" else e.name,
                    color = if (e.isMe) fitAccent else fitTextPrimary,
                    style = FitType.label.copy(
                        fontWeight = if (e.isMe) FontWeight.Bold else FontWeight.Medium,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (Leaderboard.showStreak(e, today)) {
                    Spacer(Modifier.width(6.dp))
                    // The flame is full once today's streak is done, empty otherwise.
                    FlameIcon(
                        level = if (e.streakTodayDone) 1f else 0f,
                        modifier = Modifier.size(14.dp),
                    )
                    Text(" ${e.streak}", color = fitTextSecondary, style = FitType.caption, maxLines = 1)
                }
            }
            Spacer(Modifier.height(6.dp))
            // Every bar is scaled against the same leaderSteps. Rows with no steps count as 0
            // there, and with no person rows the reference is 0.
            LinearProgressIndicator(
                progress = { Leaderboard.barFraction(e.steps, leaderSteps) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp),
                color = if (e.isMe) fitAccent else fitInfo,
                trackColor = fitBorder,
                // No stop indicator at the end of the track.
                drawStopIndicator = {},
            )
        }
        Spacer(Modifier.width(FitSpacing.M))
        // The minimum width keeps the right-aligned step counts in one column across rows.
        Column(modifier = Modifier.widthIn(min = 64.dp), horizontalAlignment = Alignment.End) {
            Text(
                e.steps?.let { Units.count(it) } ?: "–",
                color = fitTextPrimary,
                style = FitType.h3,
                maxLines = 1,
            )
            // Age line for friends' rows; without a sync it says so instead.
            if (!e.isMe) {
                Text(
                    if (e.steps != null && e.stepsUpdatedAt != null)
                        Leaderboard.stepsAge(e.stepsUpdatedAt, now)
                    else "not synced today",
                    color = fitTextSecondary,
                    style = FitType.caption,
                    maxLines = 1,
                )
            }
        }
    }
}

/** The "+ Add friend" tail row of the card, styled like a person row (48dp target floor). */
@Composable
private fun AddFriendSlot(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            // The avatar is a dashed empty state with "Add friend" beside it;
            // one label reads across the merged row for TalkBack.
            .clickable(onClickLabel = "Add friend", role = Role.Button, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // RANK_WIDTH plus AVATAR_SLOT lines the plus icon up with the avatars in the person rows.
        Spacer(Modifier.width(RANK_WIDTH))
        Box(
            modifier = Modifier.size(AVATAR_SLOT),
            contentAlignment = Alignment.Center,
        ) {
            // Dashed circle marks the empty avatar slot.
            val ringColor = fitTextMuted
            Canvas(modifier = Modifier.size(40.dp)) {
                drawCircle(
                    color = ringColor,
                    radius = size.minDimension / 2f - 1.dp.toPx(),
                    center = Offset(size.width / 2f, size.height / 2f),
                    style = Stroke(
                        width = 1.5.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(5.dp.toPx(), 4.dp.toPx()),
                        ),
                    ),
                )
            }
            Icon(
                Icons.Filled.Add,
                contentDescription = null, // TalkBack reads "Add friend" via onClickLabel
                modifier = Modifier.size(20.dp),
                tint = fitTextSecondary,
            )
        }
        Spacer(Modifier.width(FitSpacing.S))
        Text("Add friend", color = fitTextSecondary, style = FitType.label)
    }
}

/**
 * Reorder reads as motion instead of a jump: when this row's [index] changes,
 * the row starts at its old slot (measured row height + [itemGap] per step) and
 * glides to rest over [RANK_SLIDE_MS]. With [animate] off it just moves.
 */
@Composable
private fun Modifier.slideOnRankChange(
    index: Int,
    itemGap: Float,
    animate: Boolean,
): Modifier {
    var rowHeightPx by remember { mutableIntStateOf(0) }
    // Starts at the current index, so a newly shown row appears in place without sliding.
    var shownIndex by remember { mutableIntStateOf(index) }
    val offset = remember { Animatable(0f) }

    // Restarts whenever the index changes; the caller's key(uid) keeps this state with the friend.
    LaunchedEffect(index) {
        // The first launch on entering composition always hits this, because shownIndex was just
        // set to index.
        if (index == shownIndex) return@LaunchedEffect
        val pitch = rowHeightPx + itemGap
        // Positive when the row moved up. Example: from index 3 to 1 with a 120px row and a 24px
        // gap gives a pitch of 144 and startY = 2 × 144 = 288, so the row first draws 288px lower,
        // at its old slot, then glides to 0. The pitch uses this row's height for every step it
        // crossed.
        val startY = (shownIndex - index) * pitch // old slot minus new natural slot
        // Updated even when no slide runs, so the next reorder measures from where the row now
        // sits.
        shownIndex = index
        // Before the first measurement rowHeightPx is 0 and the pitch would be only the gap, so
        // the row just moves.
        if (animate && rowHeightPx > 0) {
            // The slide starts from the old slot, not from where an interrupted slide had got to.
            offset.snapTo(startY) // cancels any in-flight slide from the previous reorder
            offset.animateTo(0f, tween(RANK_SLIDE_MS))
        }
    }

    // onSizeChanged sits before graphicsLayer, so the height is the laid-out one. The translation
    // only shifts drawing, so neighbours keep their natural slots during the slide.
    return onSizeChanged { rowHeightPx = it.height }
        .graphicsLayer { translationY = offset.value }
}
