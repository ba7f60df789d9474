/*
 * Shows the friends page. The public overload reads two state flows from the view model, binds its
 * methods into a FriendsActions bundle and hands both to a private composable that lays out every
 * section in one LazyColumn. The public overload also passes the view model's one-shot message to
 * the snackbar host. The private overload keeps only transient input: the typed username and code,
 * whether the username dialog is open, and which friend is pending removal. All lists, results,
 * errors and flags come in through FriendsScreenState and FriendsUi.
 */
package com.obdero.fitnessapp.ui.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.obdero.fitnessapp.friends.FriendMessages
import com.obdero.fitnessapp.friends.Period
import com.obdero.fitnessapp.ui.design.ConfirmDialog
import com.obdero.fitnessapp.ui.design.FilterChips
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.FitTextField
import com.obdero.fitnessapp.ui.design.LocalSnackbarHostState
import com.obdero.fitnessapp.ui.design.PillButton
import com.obdero.fitnessapp.ui.design.SectionHeader
import com.obdero.fitnessapp.ui.design.SwitchRow
import com.obdero.fitnessapp.ui.design.TextLink
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitError
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import kotlinx.coroutines.launch

/** The friends page: find by username, requests, the invite code, the leaderboard and the friend list. */
@Composable
fun FriendsScreen(viewModel: FriendsViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsState()
    val ui by viewModel.ui.collectAsState()
    val snackbar = LocalSnackbarHostState.current
    val scope = rememberCoroutineScope()
    val message = viewModel.message
    // Keyed on the message. The view model's copy is cleared before the snackbar is shown, so a
    // later composition reads null and the effect restarts with nothing to do.
    LaunchedEffect(message) {
        if (message != null) {
            viewModel.message = null
            // Shown outside this effect, which clearing the message ends.
            scope.launch { snackbar.showSnackbar(message) }
        }
    }
    // Method references and lambdas adapt the view model's calls to the action slots. onRedeem and
    // onChangeMyUsername pass the page's done callback through unchanged.
    FriendsScreen(
        state, ui,
        FriendsActions(
            onBack = onBack,
            onFind = viewModel::find,
            onClearFind = viewModel::clearFind,
            onSendRequest = viewModel::sendRequest,
            onAccept = { viewModel.accept(it) },
            onDecline = { viewModel.decline(it) },
            onCancel = { viewModel.cancel(it) },
            onRemove = { viewModel.remove(it) },
            onRedeem = { code, done -> viewModel.redeem(code, done) },
            onClearCodeError = viewModel::clearCodeError,
            onResetCode = { viewModel.resetCode() },
            onCopied = viewModel::copied,
            onMyUsernameEditing = viewModel::clearMyUsernameError,
            onChangeMyUsername = { name, done -> viewModel.changeMyUsername(name, done) },
            onShowOnHomeChange = viewModel::setShowOnHome,
            onPrivacySeen = viewModel::privacySeen,
            onSelectPeriod = viewModel::selectPeriod,
        ),
    )
}

@Composable
private fun FriendsScreen(state: FriendsScreenState, ui: FriendsUi, actions: FriendsActions) {
    // Typed input lives only here until a button sends it, and it is lost when the page leaves
    // composition.
    var typed by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var editingName by remember { mutableStateOf(false) }
    // A non-null value shows the removal dialog at the bottom. Dismissing resets it, and so does
    // confirming, because ConfirmDialog calls onDismiss after onConfirm.
    var removing by remember { mutableStateOf<FriendItem?>(null) }
    val clipboard = LocalClipboardManager.current

    LazyColumn(Modifier.fillMaxSize(), contentPadding = screenPadding) {
        item {
            TopBar("Friends", onBack = actions.onBack)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("You are @${ui.myUsername.orEmpty()}", style = FitType.body, color = fitTextPrimary, modifier = Modifier.weight(1f))
                // Clears any earlier username error before the dialog opens.
                TextLink("Change", { actions.onMyUsernameEditing(); editingName = true })
            }
        }
        item {
            SectionHeader("Find a friend")
            // Every keystroke also calls onClearFind. The typed name goes to the view model,
            // untrimmed, only when Find is pressed.
            FitTextField(typed, { typed = it; actions.onClearFind() }, label = "Username", placeholder = "@username")
            PillButton("Find", { actions.onFind(typed) }, primary = true)
            ui.findResult?.let { FindCard(it, state, actions) }
        }
        if (state.incoming.isNotEmpty()) {
            item { SectionHeader("Requests") }
            // Keys are prefixed by list ("in", "out", "row", "friend"), so one uid can appear in
            // several lists without a duplicate LazyColumn key, which would throw.
            items(state.incoming, key = { "in" + it.uid }) { r ->
                PersonLine(name(r), "wants to be your friend") {
                    PillButton("Accept", { actions.onAccept(r.uid) }, primary = true)
                    PillButton("Decline", { actions.onDecline(r.uid) })
                }
            }
        }
        if (state.outgoing.isNotEmpty()) {
            item { SectionHeader("Sent") }
            items(state.outgoing, key = { "out" + it.uid }) { r ->
                PersonLine(name(r), "request sent") { PillButton("Cancel", { actions.onCancel(r.uid) }) }
            }
        }
        item {
            SectionHeader("Invite code")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(FitSpacing.S)) {
                // Shows an ellipsis while ui.inviteCode is null. Copy appears only once a code
                // exists, and it copies FriendMessages.inviteText for that code, not the bare
                // code.
                Text(ui.inviteCode ?: "…", style = FitType.h2, color = fitTextPrimary, modifier = Modifier.weight(1f))
                ui.inviteCode?.let { c ->
                    PillButton("Copy", { clipboard.setText(AnnotatedString(FriendMessages.inviteText(c))); actions.onCopied() })
                }
                PillButton("New code", actions.onResetCode)
            }
            // Input is upper-cased as it is typed, so the field shows and submits upper case; each
            // edit also clears ui.codeError.
            FitTextField(
                code, { code = it.uppercase(); actions.onClearCodeError() }, label = "Friend's code",
                isError = ui.codeError != null, supporting = ui.codeError,
            )
            // The code is trimmed before it is redeemed. The field empties only when the view
            // model calls the done callback.
            PillButton("Add with code", { actions.onRedeem(code.trim()) { code = "" } }, primary = true)
        }
        item {
            SectionHeader("Leaderboard")
            // Period.entries gives one chip per enum value, in declaration order.
            FilterChips(Period.entries, ui.period, ::periodLabel, actions.onSelectPeriod)
        }
        // The title is the rank followed by "You" or the name. The subtitle joins sub and since
        // with a middle dot and becomes null when both are absent, so no second line shows. Steps
        // use locale grouping, e.g. 12345 shows as "12,345 steps" in English, and a null count
        // shows a dash.
        items(ui.rows, key = { "row" + it.row.entry.uid }) { item ->
            val e = item.row.entry
            PersonLine(
                "${item.row.rank}. ${if (e.isMe) "You" else e.name}",
                listOfNotNull(item.sub, item.since).joinToString(" · ").ifEmpty { null },
            ) { Text(e.steps?.let { "%,d steps".format(it) } ?: "–", style = FitType.label, color = fitTextPrimary) }
        }
        // The count shows at once, but the empty message waits until loading ends, so it does not
        // appear before the list arrives.
        item { SectionHeader("Your friends", trailing = state.friends.size.toString()) }
        if (!state.loading && state.friends.isEmpty()) {
            item { Text("No friends yet. Find someone by username or share your code.", style = FitType.body, color = fitTextSecondary) }
        }
        // The title falls back from a non-blank display name to the username and then to "Friend";
        // the subtitle is the @username or nothing.
        items(state.friends, key = { "friend" + it.uid }) { f ->
            PersonLine(f.profile?.displayName?.ifBlank { null } ?: f.profile?.username ?: "Friend", f.profile?.username?.let { "@$it" }) {
                PillButton("Remove", { removing = f })
            }
        }
        // While showOnHome is null the switch is left out entirely.
        ui.showOnHome?.let { shown ->
            item { SwitchRow("Show on home", "The friends card on the home screen", shown, actions.onShowOnHomeChange) }
        }
    }

    removing?.let { f ->
        ConfirmDialog(
            "Remove friend?", "You'll no longer see each other's steps.", "Remove friend",
            onConfirm = { actions.onRemove(f.uid) }, onDismiss = { removing = null }, destructive = true,
        )
    }
    // Always composed and driven by ui.showPrivacy; OK, back and an outside tap all end in
    // onPrivacySeen.
    ConfirmDialog(
        "Friends can see you", FriendMessages.PRIVACY, "OK", onConfirm = actions.onPrivacySeen,
        onDismiss = actions.onPrivacySeen, show = ui.showPrivacy,
    )
    // name is remembered inside the if, so it restarts from the current username each time the
    // dialog opens. Save is disabled while ui.busy, and the dialog stays open until the view model
    // calls done.
    if (editingName) {
        var name by remember { mutableStateOf(ui.myUsername.orEmpty()) }
        AlertDialog(
            onDismissRequest = { editingName = false },
            confirmButton = {
                TextButton(onClick = { actions.onChangeMyUsername(name) { editingName = false } }, enabled = !ui.busy) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editingName = false }) { Text("Cancel") } },
            title = { Text("Your username", style = FitType.h2) },
            text = {
                FitTextField(
                    name, { name = it; actions.onMyUsernameEditing() }, label = "Username",
                    isError = ui.myUsernameError != null, supporting = ui.myUsernameError,
                )
            },
        )
    }
}

/** The find card: who was found and what can be done next. */
@Composable
private fun FindCard(result: FindResult, state: FriendsScreenState, actions: FriendsActions) {
    // Problem and NotFound show in the error colour and Self in the secondary one. A Found user
    // gets the one action that fits their status, and FRIENDS gets none.
    when (result) {
        is FindResult.Problem -> Text(result.text, style = FitType.body, color = fitError)
        FindResult.NotFound -> Text(FriendMessages.NOT_FOUND, style = FitType.body, color = fitError)
        FindResult.Self -> Text(FriendMessages.SELF, style = FitType.body, color = fitTextSecondary)
        is FindResult.Found -> PersonLine("@${result.username}", statusText(result.status)) {
            when (result.status) {
                FindResult.Status.NEW -> PillButton("Add friend", { actions.onSendRequest(result) }, primary = true)
                FindResult.Status.SENT -> PillButton("Cancel", { actions.onCancel(result.uid) })
                FindResult.Status.INCOMING -> PillButton("Accept", { actions.onAccept(result.uid) }, primary = true)
                FindResult.Status.FRIENDS -> {}
            }
        }
    }
}

private fun statusText(status: FindResult.Status): String = when (status) {
    FindResult.Status.NEW -> "Not friends yet"
    FindResult.Status.SENT -> "Request sent"
    FindResult.Status.INCOMING -> "Wants to be your friend"
    FindResult.Status.FRIENDS -> "Friends"
}

private fun periodLabel(period: Period): String = when (period) {
    Period.TODAY -> "Today"
    Period.WEEK -> "Week"
    Period.MONTH -> "Month"
    Period.YEAR -> "Year"
    Period.ALL_TIME -> "All time"
}

private fun name(r: RequestItem): String =
    r.profile?.displayName?.ifBlank { null } ?: r.profile?.username?.let { "@$it" } ?: "Someone"

/**
 * The text column takes the remaining width, so the trailing controls keep their natural size at
 * the right.
 */
@Composable
private fun PersonLine(title: String, subtitle: String?, trailing: @Composable () -> Unit) {
    FitCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(FitSpacing.S)) {
            Column(Modifier.weight(1f)) {
                Text(title, style = FitType.h3, color = fitTextPrimary)
                subtitle?.let { Text(it, style = FitType.caption, color = fitTextSecondary) }
            }
            trailing()
        }
    }
}
