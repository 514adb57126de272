package ru.bribevia.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable bound to one TravelState; each call runs its confirmRemoval.
 */
internal class ConfirmRemovalAction(private val receiver: TravelState) : () -> Unit {
    override fun invoke() {
        (this.receiver as TravelState).confirmRemoval()
    }
}
