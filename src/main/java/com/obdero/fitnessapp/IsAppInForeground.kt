package com.obdero.fitnessapp

// Reports whether the app is in the foreground.
internal class IsAppInForeground(private val application: FitnessApplication) {
    /**
     * This does not suspend, so code outside a coroutine can call it.
     */
    operator fun invoke(): Boolean = application.appInForeground()
}
