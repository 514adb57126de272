/*
 * Function object passing each entry to the receiver's toggleWishlist.
 */
package ru.bribevia.app

internal class ToggleWishlistAction(private val receiver: TravelState) : (Entry) -> Unit {
    override fun invoke(entry: Entry) {
        receiver.toggleWishlist(entry)
    }
}
