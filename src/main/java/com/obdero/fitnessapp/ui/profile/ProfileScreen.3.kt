package com.obdero.fitnessapp.ui.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.ui.design.Avatar
import com.obdero.fitnessapp.ui.design.FitDates
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.levels.localLevelStatus
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitTextPrimary
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.ui.theme.FitType

@Composable
private fun ColumnScope.ProfileHeader(
    onDetailsClick: () -> Unit,
    name: String,
    photoBusy: State<Boolean>,
    state: State<ProfileUiState>,
    viewPhoto: MutableState<Boolean>,
    photoSheet: MutableState<Boolean>,
) {
    val status = localLevelStatus.current
    val active = state.value.memberSince
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The Box centres the busy spinner over the avatar. The avatar gets a level only after the
        // level backfill is done, so its badge never shows a level that is still being filled in.
        Box(contentAlignment = Alignment.Center) {
            // Viewing the photo is only offered once a photo exists.
            Avatar(
                name = name,
                photoJpeg = state.value.profile?.photoJpeg,
                size = 64.dp,
                contentDescription = if (state.value.profile?.photoJpeg != null) "Profile photo" else "Add a profile photo",
                hint = "Change photo",
                onClick = { choosePhotoSheet(photoBusy, photoSheet) },
                onLongClick = if (state.value.profile?.photoJpeg != null) {
                    { viewPhotoToggle(viewPhoto) }
                } else {
                    // A null long-click handler leaves the avatar with no long-press action.
                    null
                },
                frameTier = status.frame,
                level = if (status.progress.backfillDone) status.level else null,
            )
            // The spinner is drawn on top of the avatar while photo work is in progress, so the
            // current photo stays visible underneath it.
            if (isPhotoBusy(photoBusy)) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = FitAccent,
                    strokeWidth = 3.dp,
                )
            }
        }
        Spacer(Modifier.width(FitSpacing.L))
        // weight(1f) gives this column all leftover width, which keeps the edit button at the end
        // of the row.
        Column(Modifier.weight(1f)) {
            Text(name, color = FitTextPrimary, style = FitType.h3)
            // Unlike the avatar badge, this line shows status.level even before backfill finishes.
            Text("Level ${status.level} · ${status.title}", color = FitAccent, style = FitType.label)
            // Email and member-since lines are simply omitted when their values are null.
            state.value.email?.let { Text(it, color = FitTextSecondary, style = FitType.caption) }
            active?.let { Text("Active since ${FitDates.monthYear(it)}", color = FitTextSecondary, style = FitType.caption) }
        }
        HeaderIconButton(
            icon = Icons.Outlined.Edit,
            contentDescription = "Edit profile",
            onClick = onDetailsClick,
        )
    }
}
