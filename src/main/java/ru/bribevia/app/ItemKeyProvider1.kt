/*
 * Resolves the item at a list index and returns its key; an out-of-range index throws.
 */
package ru.bribevia.app

internal class ItemKeyProvider1(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
