/*
 * Shows the player's locker and applies their choices of frame, title, avatar shape and accent
 * colour. LockerScreen reads the level status, the level repository and the settings from
 * composition locals, marks new locker items seen whenever that set changes, and keeps the
 * selected tab as local state. Each tab lists LockerItem cards whose caption gives the state and
 * whose tap launches a save in the screen's coroutine scope. Frame and title changes go to the
 * level repository, while shape and accent go to the settings repository passed in.
 */
package com.obdero.fitnessapp.ui.locker

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.data.AccentColor
import com.obdero.fitnessapp.data.SettingsRepository
import com.obdero.fitnessapp.levels.AvatarShape
import com.obdero.fitnessapp.levels.FrameTier
import com.obdero.fitnessapp.ui.design.Avatar
import com.obdero.fitnessapp.ui.design.FilterChips
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.LocalAppSettings
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.levels.LocalLevelRepository
import com.obdero.fitnessapp.ui.levels.LocalLevelStatus
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.xp.RewardCatalog
import kotlinx.coroutines.launch

/**
 * The locker: the avatar as worn, then a tab each for the frames (an owned one is equipped by a
 * tap, a locked one names its level), the titles and the colours (avatar shape and accent).
 */
@Composable
fun LockerScreen(
    settingsRepository: SettingsRepository,
    name: String,
    photoJpeg: ByteArray?,
    onBack: () -> Unit,
) {
    val status = LocalLevelStatus.current
    // May be null; marking items seen is then skipped by the safe call below.
    val repository = LocalLevelRepository.current
    val settings = LocalAppSettings.current
    val scope = rememberCoroutineScope()
    // The tab resets to FRAMES each time the screen re-enters composition.
    var tab by remember { mutableStateOf(LockerTab.FRAMES) }
    // Opening the locker marks its new items seen.
    LaunchedEffect(status.newInLocker) { repository?.lockerSeen(status.newInLocker) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(screenPadding),
        verticalArrangement = Arrangement.spacedBy(FitSpacing.m),
    ) {
        TopBar("Locker", onBack = onBack)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(name, photoJpeg, size = 64.dp, frame = status.frame, level = status.level)
            Spacer(Modifier.width(FitSpacing.m))
            Column {
                Text(status.title, style = FitType.h3, color = fitTextPrimary)
                Text(framesOwnedLine(status), style = FitType.caption, color = fitTextSecondary)
            }
        }
        FilterChips(LockerTab.entries, tab, { it.label }, { tab = it })
        when (tab) {
            // Equipped is tested before ownership, so the worn frame shows "Equipped" even though
            // it is also owned.
            LockerTab.FRAMES -> FrameTier.entries.forEach { tier ->
                val state = when (tier) {
                    status.frame -> FrameState.EQUIPPED
                    in status.ownedFrames -> FrameState.OWNED
                    else -> FrameState.LOCKED
                }
                LockerItem(
                    tier.label,
                    when (state) {
                        FrameState.EQUIPPED -> "Equipped"
                        FrameState.OWNED -> "Owned"
                        // A locked frame shows the lowest level that grants it, as given by
                        // RewardCatalog.
                        FrameState.LOCKED -> "Level ${RewardCatalog.minLevel(tier)}"
                    },
                    chosen = state == FrameState.EQUIPPED,
                    // A frame not yet owned can't be equipped.
                    onClick = if (state == FrameState.OWNED) ({ scope.launch { equipSelectedFrame(repository, tier) } }) else null,
                )
            }

            LockerTab.TITLES ->
                if (status.titles.isEmpty()) {
                    // With no titles yet, the shared note card shows instead of an empty list.
                    FitCard(Modifier.fillMaxWidth(), content = LockerNotes.titlesLockedNote)
                } else {
                    status.titles.forEach { title ->
                        val chosen = title.label == status.title
                        // A title counts as chosen when its label equals the current title, and
                        // tapping any title, even the chosen one, saves it again.
                        LockerItem(title.label, if (chosen) "Chosen" else "Owned", chosen) {
                            scope.launch { chooseSelectedTitle(repository, title.label) }
                        }
                    }
                }

            LockerTab.COLOURS -> {
                AvatarShape.entries.forEach { shape ->
                    val chosen = shape == settings.avatarShape
                    LockerItem(shape.label, if (chosen) "Avatar shape" else "Shape", chosen) {
                        scope.launch { saveAvatarShape(settingsRepository, shape) }
                    }
                }
                // The dynamic accent is listed only on Android 12 (API level S) and later; every
                // other colour is always listed.
                AccentColor.entries.filter { it != AccentColor.DYNAMIC || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S }.forEach { colour ->
                    val locked = colour.minLevel > 0 && !status.extraAccentsUnlocked
                    val chosen = colour == settings.accent
                    LockerItem(
                        colour.label,
                        when {
                            locked -> "Level ${colour.minLevel}"
                            chosen -> "Accent"
                            else -> "Colour"
                        },
                        chosen,
                        if (locked) null else ({ scope.launch { setAccentColor(settingsRepository, colour) } }),
                    )
                }
            }
        }
    }
}

/**
 * Draws one locker row; the chosen row passes fitAccent as the card accent and tints its caption
 * the same, and onClick goes to FitCard unchanged.
 */
@Composable
private fun LockerItem(
    label: String,
    state: String,
    chosen: Boolean,
    onClick: (() -> Unit)?,
) {
    FitCard(Modifier.fillMaxWidth(), onClick = onClick, accent = if (chosen) fitAccent else null) {
        Text(label, style = FitType.h3, color = fitTextPrimary)
        Text(state, style = FitType.caption, color = if (chosen) fitAccent else fitTextSecondary)
    }
}
