package com.obdero.fitnessapp.ui.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Group
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.ui.design.EmptyState
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.design.ListRow
import com.obdero.fitnessapp.ui.design.LoadingBox
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitInfo
import com.obdero.fitnessapp.ui.theme.FitSuccess
import com.obdero.fitnessapp.ui.theme.FitWarning

@Composable
fun InboxScreen(
    viewModel: InboxViewModel,
    onClose: () -> Unit,
    onEventClick: (InboxEvent) -> Unit,
) {
    val events by viewModel.events.collectAsState()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenPadding,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // As a list item, the bar scrolls away with the events.
        item {
            TopBar(
                title = "Notifications",
                navigationIcon = {
                    HeaderIconButton(icon = Icons.Default.Close, contentDescription = "Close", onClick = onClose)
                },
            )
        }

        // Local copy, since a delegated property can't be smart-cast after the null check.
        val list = events
        // Keys join kind, timestamp, title and subtitle; events matching in all four collide,
        // which LazyColumn rejects.
        when {
            // Null means not yet loaded; empty means loaded with no events.
            list == null -> item { LoadingPlaceholder() }
            list.isEmpty() -> item { EmptyPlaceholder() }
            else -> items(list, key = { "${it.kind.name}${it.timestamp}${it.title}${it.subtitle}" }) { event ->
                InboxScreenItem(
                    event = event,
                    viewModel = viewModel,
                    onClick = { onEventClick(event) },
                )
            }
        }
    }
}

/** One event row; a dot marks events newer than the last time the Inbox was opened. */
@Composable
private fun InboxScreenItem(event: InboxEvent, viewModel: InboxViewModel, onClick: () -> Unit) {
    val (icon, tint) = when (event.kind) {
        InboxEventKind.ACHIEVEMENT -> Icons.Default.EmojiEvents to FitWarning
        InboxEventKind.GOAL -> Icons.Default.Flag to FitSuccess
        InboxEventKind.FRIENDS -> Icons.Default.Group to FitInfo
    }
    val unread = event.timestamp > viewModel.lastSeenAtOnOpen
    val dotColor = FitAccent
    ListRow(
        icon = icon, iconTint = tint, title = event.title, subtitle = event.subtitle, onClick = onClick,
        trailing = if (unread) {
            { Box(Modifier.size(8.dp).clip(CircleShape).background(dotColor).semantics { contentDescription = "Unread" }) }
        } else null,
    )
}

@Composable
private fun LoadingPlaceholder() = LoadingBox(Modifier.fillMaxWidth().padding(vertical = 48.dp))

@Composable
private fun EmptyPlaceholder() =
    EmptyState(Icons.Default.EmojiEvents, "Nothing here yet", "Badges, completed goals and friend results show up here.")
