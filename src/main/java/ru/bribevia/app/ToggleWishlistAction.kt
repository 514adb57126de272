package ru.bribevia.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Entry callback bound to one TravelState, passing each entry to toggleWishlist.
 */
internal class ToggleWishlistAction(private val receiver: TravelState) : (Entry) -> Unit {
    override fun invoke(entry: Entry) {
        (this.receiver as TravelState).toggleWishlist(entry)
    }
}
