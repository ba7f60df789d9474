package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.Period

/** Every user action the Friends screens can fire, bundled once. */
class FriendsActions(
    val onBack: () -> Unit = {},
    val onFind: (String) -> Unit = {},
    val onClearFind: () -> Unit = {},
    val onSendRequest: (FindResult.Found) -> Unit = {},
    val onAccept: (String) -> Unit = {},
    val onDecline: (String) -> Unit = {},
    val onCancel: (String) -> Unit = {},
    val onRemove: (String) -> Unit = {},
    val onRedeem: (String, () -> Unit) -> Unit = { _, _ -> },
    val onClearCodeError: () -> Unit = {},
    val onResetCode: () -> Unit = {},
    val onCopied: () -> Unit = {},
    /** Fired when the user starts editing their own username. */
    val onMyUsernameEditing: () -> Unit = {},
    val onChangeMyUsername: (String, () -> Unit) -> Unit = { _, _ -> },
    val onShowOnHomeChange: (Boolean) -> Unit = {},
    val onPrivacySeen: () -> Unit = {},
    val onSelectPeriod: (Period) -> Unit = {},
)
