/*
 * Turns an item-based content-type lambda into an index-based one by reading items at the index.
 */
package com.obdero.fitnessapp.ui.strength

internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any?
{
    override fun invoke(index: Int): Any? = contentType(items[index])
}
