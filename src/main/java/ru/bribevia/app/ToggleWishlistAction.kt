package ru.bribevia.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Entry callback bound to one TravelState, passing each entry to toggleWishlist.
 */
internal class ToggleWishlistAction(state: TravelState) : (Entry) -> Unit, FunctionReferenceImpl(1, state, TravelState::class.java, "toggleWishlist", "toggleWishlist(Lru/bribevia/app/Entry;)V", 0) {
    override fun invoke(entry: Entry) {
        (this.receiver as TravelState).toggleWishlist(entry)
    }
}
