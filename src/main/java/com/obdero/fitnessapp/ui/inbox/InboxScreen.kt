package com.obdero.fitnessapp.ui.inbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.design.screenPadding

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
