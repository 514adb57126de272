/*
 * Supplies an item-key function that returns null for every item.
 */
package ru.bribevia.app

internal object ItemKeyDefault : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? = null
}
