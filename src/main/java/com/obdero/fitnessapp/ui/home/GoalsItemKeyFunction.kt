/*
 * A singleton function object that ignores its argument and always returns null.
 */
package com.obdero.fitnessapp.ui.home

@Suppress("UNCHECKED_CAST")
object GoalsItemKeyFunction : (Any?) -> Void? {
    override fun invoke(
        goal: Any?
    ): Void? = null
}
