package ru.bribevia.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Entry callback bound to one TravelState, passing each entry to toggleVisit.
 */
internal class ToggleVisitAction(state: TravelState) : (Entry) -> Unit, FunctionReferenceImpl(1, state, TravelState::class.java, "toggleVisit", "toggleVisit(Lru/bribevia/app/Entry;)V", 0) {
    override fun invoke(entry: Entry) {
        (this.receiver as TravelState).toggleVisit(entry)
    }
}
