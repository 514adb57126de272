package ru.bribevia.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Entry callback bound to one TravelState, passing each entry to toggleVisit.
 */
internal class ToggleVisitAction(private val receiver: TravelState) : (Entry) -> Unit {
    override fun invoke(entry: Entry) {
        (this.receiver as TravelState).toggleVisit(entry)
    }
}
