package com.obdero.fitnessapp.ui.strength

/**
 * Key function that returns null for every item, whatever is passed.
 */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
