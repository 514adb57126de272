/*
 * Binds one achievement to the open callback as a no-argument click handler.
 */
package ru.bribevia.app

internal class PassportScreenOpenAchievement(
    private val openAchievement: (Achievement) -> Unit,
    private val achievement: Achievement,
) : Function0<Unit> {
    override operator fun invoke() {
        openAchievement(achievement)
    }
}
