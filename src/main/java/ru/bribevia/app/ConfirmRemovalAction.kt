package ru.bribevia.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable bound to one TravelState; each call runs its confirmRemoval.
 */
internal class ConfirmRemovalAction(state: TravelState) : () -> Unit, FunctionReferenceImpl(0, state, TravelState::class.java, "confirmRemoval", "confirmRemoval()V", 0) {
    override fun invoke() {
        (this.receiver as TravelState).confirmRemoval()
    }
}
