/*
 * Compose screen for starting a live session or logging one after the fact. The quick-start tab
 * and the template list are collected from the view model's flows. The tab drives the segmented
 * control, the hero card's text and image, and which navigation callback the hero's start action
 * calls. Tapping a template's close button stores that template in local state, which shows a
 * confirm dialog; confirming calls the view model's delete, and dismissing clears the state. The
 * remaining rows and the past-session link pass taps straight to their callbacks.
 */
package com.obdero.fitnessapp.ui.log

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.material.icons.outlined.SelfImprovement
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.obdero.fitnessapp.R
import com.obdero.fitnessapp.data.QuickStartActivity
import com.obdero.fitnessapp.data.SessionTemplate
import com.obdero.fitnessapp.ui.design.ActivityNames
import com.obdero.fitnessapp.ui.design.ConfirmDialog
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.FitDates
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.design.ListRow
import com.obdero.fitnessapp.ui.design.SectionHeader
import com.obdero.fitnessapp.ui.design.SegmentedTabs
import com.obdero.fitnessapp.ui.design.TextLink
import com.obdero.fitnessapp.ui.design.cardShape
import com.obdero.fitnessapp.ui.design.rememberHapticClick
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitError
import com.obdero.fitnessapp.ui.theme.fitOnAccent
import com.obdero.fitnessapp.ui.theme.fitTextMuted
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.ui.theme.fitWarning

/**
 * Text and image for the hero card; the title also serves as the accessibility label of the round
 * start button.
 */
private data class Hero(
    @DrawableRes val image: Int,
    val title: String,
    val subtitle: String,
)

/**
 * The when has no else branch, so adding a QuickStartActivity value stops compilation here until
 * that value gets a hero.
 */
private fun heroFor(tab: QuickStartActivity): Hero = when (tab) {
    QuickStartActivity.OUTDOOR -> Hero(
        R.drawable.illus_hero_outdoor, "Start outdoor session",
        "Track your route, pace and steps",
    )
    QuickStartActivity.INDOOR -> Hero(
        R.drawable.illus_hero_indoor, "Start indoor session",
        "Count steps, time and distance",
    )
    QuickStartActivity.STRENGTH -> Hero(
        R.drawable.illus_hero_strength, "Start strength workout",
        "Log sets, reps and weight",
    )
}

/**
 * Exhaustive like heroFor, so each new tab value also needs a label here.
 */
private fun tabLabel(tab: QuickStartActivity): String = when (tab) {
    QuickStartActivity.OUTDOOR -> "Outdoor"
    QuickStartActivity.INDOOR -> "Indoor"
    QuickStartActivity.STRENGTH -> "Strength"
}

@Composable
fun LogScreen(
    viewModel: LogViewModel,
    onManualEntryClick: () -> Unit,
    onOutdoorClick: (String) -> Unit,
    onIndoorClick: () -> Unit,
    onIndoorManualClick: () -> Unit,
    onStrengthClick: () -> Unit,
    onUseTemplate: (SessionTemplate) -> Unit,
) {
    // collectAsState reads each flow's current value and recomposes the screen on every new
    // emission.
    val tab by viewModel.quickStart.collectAsState()
    val templates by viewModel.templates.collectAsState()
    // Non-null while the delete dialog is open. It is held with remember rather than
    // rememberSaveable, so it is kept across recompositions but lost on configuration change.
    var pendingDelete by remember { mutableStateOf<SessionTemplate?>(null) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenPadding,
        verticalArrangement = Arrangement.spacedBy(FitSpacing.M),
    ) {
        item { TopBar("Log a session") }

        item {
            // The selection is not stored locally; it goes through viewModel.setQuickStart, and
            // the tabs only change when the quickStart flow emits the new value.
            SegmentedTabs(
                options = QuickStartActivity.entries,
                selected = tab,
                onSelect = viewModel::setQuickStart,
                label = ::tabLabel,
            )
        }

        item {
            // The action is chosen from the tab at composition time: for example, with tab =
            // INDOOR, a tap calls onIndoorClick(). Only the outdoor branch passes an argument, the
            // literal "session".
            HeroCard(heroFor(tab)) {
                when (tab) {
                    QuickStartActivity.OUTDOOR -> onOutdoorClick("session")
                    QuickStartActivity.INDOOR -> onIndoorClick()
                    QuickStartActivity.STRENGTH -> onStrengthClick()
                }
            }
        }

        item { SectionHeader("Other") }
        // Opens the same strength flow as the hero card on the STRENGTH tab.
        item {
            ListRow(
                icon = Icons.Outlined.FitnessCenter,
                iconTint = fitError,
                title = ActivityNames.of("workout"),
                subtitle = "Log sets, reps and weight",
                onClick = onStrengthClick,
            )
        }
        item {
            // Uses onIndoorManualClick, not the onIndoorClick that the hero card calls on the
            // INDOOR tab.
            ListRow(
                icon = Icons.Outlined.SelfImprovement,
                iconTint = fitWarning,
                title = ActivityNames.of("indoor"),
                subtitle = "Log time, steps and distance",
                onClick = onIndoorManualClick,
            )
        }

        // With an empty list, neither the header nor any rows are emitted, so the section
        // disappears entirely.
        if (templates.isNotEmpty()) {
            item { SectionHeader("Templates") }
            // Keys are template ids, which must be unique within the list because LazyColumn
            // rejects duplicate keys. Stable keys also keep row identity when the list reorders.
            items(templates, key = { it.id }) { template ->
                TemplateRow(
                    template = template,
                    onUse = { onUseTemplate(template) },
                    onDelete = { pendingDelete = template },
                )
            }
        }

        item {
            // A full-width box with centred alignment places the link in the middle of the column.
            Box(Modifier.fillMaxWidth().padding(top = FitSpacing.S), contentAlignment = Alignment.Center) {
                TextLink("Log another past session", onManualEntryClick)
            }
        }
    }

    // The dialog sits outside the LazyColumn, so its display does not depend on scroll position.
    // Dismissing resets pendingDelete to null, which hides the dialog.
    pendingDelete?.let { template ->
        ConfirmDialog(
            title = "Delete template",
            message = "Remove \"${template.name}\"? Sessions you already logged with it are kept.",
            confirmLabel = "Delete",
            onConfirm = { viewModel.deleteTemplate(template.id) },
            onDismiss = { pendingDelete = null },
            destructive = true,
        )
    }
}

/**
 * Two targets start the session: the whole card through FitCard's onClick, and the round arrow
 * button through a haptic-wrapped copy of the same onStart.
 */
@Composable
private fun HeroCard(hero: Hero, onStart: () -> Unit) {
    val haptic = rememberHapticClick()
    // Zero padding lets the image span the card edge to edge; the text row adds its own padding
    // below.
    FitCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(0.dp), onClick = onStart) {
        // The image is decorative (null description) and is cropped to fill the fixed 156dp
        // height.
        Image(
            painter = painterResource(hero.image),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(156.dp),
            contentScale = ContentScale.Crop,
        )
        Row(
            modifier = Modifier.padding(FitSpacing.L),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text all width left after the spacer and the 48dp button, which
            // pushes the button to the trailing edge.
            Column(Modifier.weight(1f)) {
                Text(hero.title, style = FitType.h3, color = fitTextPrimary)
                Spacer(Modifier.height(FitSpacing.Xs))
                Text(hero.subtitle, style = FitType.caption, color = fitTextSecondary)
            }
            Spacer(Modifier.width(FitSpacing.M))
            // Clip comes before background and clickable, so both the fill and the touch ripple
            // are round. The semantics block labels the button with the hero title, because the
            // arrow icon inside has no description.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(fitAccent)
                    .clickable(role = Role.Button, onClickLabel = hero.title, onClick = haptic(onStart))
                    .semantics(mergeDescendants = false) { contentDescription = hero.title },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, tint = fitOnAccent)
            }
        }
    }
}

/**
 * Tapping the card or the "Use" link calls onUse; only the close button calls onDelete.
 */
@Composable
private fun TemplateRow(
    template: SessionTemplate,
    onUse: () -> Unit,
    onDelete: () -> Unit,
) {
    FitCard(
        modifier = Modifier.fillMaxWidth().clip(cardShape),
        contentPadding = PaddingValues(start = FitSpacing.L, top = FitSpacing.S, end = FitSpacing.Xs, bottom = FitSpacing.S),
        onClick = onUse,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Vertical padding of 6dp is added to the card's small top and bottom padding around
            // the two text lines.
            Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
                Text(template.name, style = FitType.h3, color = fitTextPrimary)
                // lastUsedAt is formatted by FitDates.long.
                Text(
                    "Last used ${FitDates.long(template.lastUsedAt)}",
                    style = FitType.caption,
                    color = fitTextSecondary,
                )
            }
            TextLink("Use", onUse)
            // The description includes the template name, so each row's delete button is distinct
            // to screen readers.
            IconButton(onClick = onDelete) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "Delete template ${template.name}",
                    modifier = Modifier.size(18.dp),
                    tint = fitTextMuted,
                )
            }
        }
    }
}
