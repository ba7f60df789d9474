package com.obdero.fitnessapp.ui.profile

// Prompt for picking a username, with its save and dismiss actions.
class PickUsernamePrompt(
    val save: suspend (String) -> String?,
    val dismiss: () -> Unit,
)
