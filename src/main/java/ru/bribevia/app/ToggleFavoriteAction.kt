/*
 * Function object passing each entry to the receiver's toggleFavorite.
 */
package ru.bribevia.app

internal class ToggleFavoriteAction(private val receiver: TravelState) : (Entry) -> Unit {
    override fun invoke(entry: Entry) {
        receiver.toggleFavorite(entry)
    }
}
