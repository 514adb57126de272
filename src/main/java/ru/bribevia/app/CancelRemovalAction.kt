package ru.bribevia.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable bound to one TravelState; each call runs its cancelRemoval.
 */
internal class CancelRemovalAction(private val receiver: TravelState) : () -> Unit {
    override fun invoke() {
        (this.receiver as TravelState).cancelRemoval()
    }
}
