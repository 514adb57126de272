/*
 * Function object whose every call forwards to the receiver's cancelRemoval.
 */
package ru.bribevia.app

internal class CancelRemovalAction(private val receiver: TravelState) : () -> Unit {
    override fun invoke() {
        receiver.cancelRemoval()
    }
}
