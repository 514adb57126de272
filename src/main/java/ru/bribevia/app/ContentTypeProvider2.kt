/*
 * Resolves the item at a list index and returns its content type; an out-of-range index throws.
 */
package ru.bribevia.app

internal class ContentTypeProvider2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
