/*
 * Function object that ignores its argument and always yields a null key.
 */
package com.obdero.fitnessapp.ui.strength

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
