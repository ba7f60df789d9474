/*
 * Renders a scrolling settings screen where the user picks a unit system and toggles larger
 * controls and haptic feedback. Current values are read from LocalAppSettings, and each tap
 * launches a coroutine that writes the choice through SettingsRepository. The screen keeps no
 * selection state of its own, so it shows a change only once the settings supplied through
 * LocalAppSettings update. Back navigation is handed to the caller's onBack.
 */
package com.obdero.fitnessapp.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Straighten
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.data.SettingsRepository
import com.obdero.fitnessapp.ui.design.Eyebrow
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.design.ListRow
import com.obdero.fitnessapp.ui.design.LocalAppSettings
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.design.SwitchRow
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitBorder
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitSuccess
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.Units
import kotlinx.coroutines.launch

/** Unit system + accessibility settings. */
@Composable
fun UnitsScreen(settingsRepository: SettingsRepository, onBack: () -> Unit) {
    val settings = LocalAppSettings.current
    // The scope is tied to this composition, so repository writes still pending are cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenPadding,
        verticalArrangement = Arrangement.spacedBy(FitSpacing.M),
    ) {
        item {
            TopBar(
                title = "Units & accessibility",
                navigationIcon = {
                    HeaderIconButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack)
                },
            )
        }

        item { SectionLabel("Units") }
        // One row is emitted per UnitSystem entry in declaration order, so a new enum entry
        // appears here with no other change.
        for (system in UnitSystem.entries) {
            item {
                // The subtitle formats fixed samples, 5000.0 through Units.distance and 60.0
                // through Units.weight, with this row's own system, so each option previews its
                // formatting; the tint and trailing check both use the same equality test against
                // settings.unitSystem.
                ListRow(
                    icon = Icons.Outlined.Straighten,
                    iconTint = if (settings.unitSystem == system) FitAccent else FitTextSecondary,
                    title = system.label,
                    subtitle = "${system.summary} · e.g. ${Units.distance(5000.0, system)}, ${Units.weight(60.0, system)}",
                    onClick = { scope.launch { settingsRepository.setUnitSystem(system) } },
                    trailing = {
                        if (settings.unitSystem == system) {
                            // Drawn only on the row whose system equals the stored setting.
                            Icon(Icons.Filled.CheckCircle, "Selected", tint = FitSuccess)
                        }
                    },
                )
            }
        }

        item { SectionLabel("Feedback") }
        item {
            FitCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(vertical = FitSpacing.Xs)) {
                // Checked state comes from settings, not local state, so the switch moves only
                // after the repository write flows back through LocalAppSettings.
                SwitchRow(
                    title = "Larger controls",
                    subtitle = "Bigger text and touch targets across the app",
                    checked = settings.largerControls,
                    onCheckedChange = { scope.launch { settingsRepository.setLargerControls(it) } },
                )
                HorizontalDivider(color = FitBorder)
                SwitchRow(
                    title = "Haptic feedback",
                    subtitle = "Subtle vibration on taps",
                    checked = settings.hapticFeedback,
                    onCheckedChange = { scope.launch { settingsRepository.setHapticFeedback(it) } },
                )
            }
        }
        // Adds trailing space at the end of the list beyond screenPadding.
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/** A small label above a group of rows. */
@Composable
private fun SectionLabel(text: String) = Eyebrow(text.uppercase())
