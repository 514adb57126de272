package ru.bribevia.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable bound to one TravelState; each call runs its cancelRemoval.
 */
internal class CancelRemovalAction(state: TravelState) : () -> Unit, FunctionReferenceImpl(0, state, TravelState::class.java, "cancelRemoval", "cancelRemoval()V", 0) {
    override fun invoke() {
        (this.receiver as TravelState).cancelRemoval()
    }
}
