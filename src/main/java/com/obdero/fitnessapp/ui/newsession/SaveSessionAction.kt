package com.obdero.fitnessapp.ui.newsession

// Save action for the new-session screen; forwards to the view model's save.
private class SaveSessionAction(
    private val viewModel: NewSessionViewModel,
) : () -> Unit {
    /**
     * Usable anywhere a plain () -> Unit click handler is expected.
     */
    override fun invoke() = viewModel.save()
}
