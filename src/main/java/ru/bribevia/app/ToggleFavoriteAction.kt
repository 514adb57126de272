package ru.bribevia.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Entry callback bound to one TravelState, passing each entry to toggleFavorite.
 */
internal class ToggleFavoriteAction(private val receiver: TravelState) : (Entry) -> Unit {
    override fun invoke(entry: Entry) {
        (this.receiver as TravelState).toggleFavorite(entry)
    }
}
