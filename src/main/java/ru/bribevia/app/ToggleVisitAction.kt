/*
 * Function object passing each entry to the receiver's toggleVisit.
 */
package ru.bribevia.app

internal class ToggleVisitAction(private val receiver: TravelState) : (Entry) -> Unit {
    override fun invoke(entry: Entry) {
        receiver.toggleVisit(entry)
    }
}
