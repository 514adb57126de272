/*
 * A no-argument callback that passes each call on to onlineController.sync.
 */
package ru.bribevia.app

private class RatingPanelSyncAction(
    private val onlineController: OnlineController
) : () -> Unit {
    override fun invoke() {
        onlineController.sync()
    }
}
