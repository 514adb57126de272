/*
 * Binds one entry to the details callback as a no-argument click handler.
 */
package ru.bribevia.app

internal class PassportScreenOpenDetails(
    private val openDetails: (Entry) -> Unit,
    private val entry: Entry,
) : Function0<Unit> {
    override operator fun invoke() {
        openDetails(entry)
    }
}
