/*
 * Function object whose every call forwards to the receiver's confirmRemoval.
 */
package ru.bribevia.app

internal class ConfirmRemovalAction(private val receiver: TravelState) : () -> Unit {
    override fun invoke() {
        receiver.confirmRemoval()
    }
}
