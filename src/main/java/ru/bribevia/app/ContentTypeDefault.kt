/*
 * Supplies a content-type function that returns null for every item.
 */
package ru.bribevia.app

internal object ContentTypeDefault : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? = null
}
