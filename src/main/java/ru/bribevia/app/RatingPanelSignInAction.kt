/*
 * A no-argument callback that passes each call on to onlineController.openSignIn.
 */
package ru.bribevia.app

private class RatingPanelSignInAction(
    private val onlineController: OnlineController
) : () -> Unit {
    override fun invoke() {
        onlineController.openSignIn()
    }
}
