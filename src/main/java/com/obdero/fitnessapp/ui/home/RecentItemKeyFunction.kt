/*
 * A singleton function object that ignores its argument and always returns null.
 */
package com.obdero.fitnessapp.ui.home

@Suppress("UNCHECKED_CAST")
object RecentItemKeyFunction : (Any?) -> Void? {
    override fun invoke(
        item: Any?
    ): Void? = null
}
