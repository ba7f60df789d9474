package com.obdero.fitnessapp.ui.navigation

import com.obdero.fitnessapp.friends.UsernameStatus

/**
 * "Not now": dismiss the "pick your @username" prompt. See [UsernameStatus.dismissPrompt].
 */
internal class DismissUsernamePromptAction(private val status: UsernameStatus) : () -> Unit {
    override fun invoke() {
        // This action holds only the status reference; each invoke forwards to dismissPrompt.
        status.dismissPrompt()
    }
}
