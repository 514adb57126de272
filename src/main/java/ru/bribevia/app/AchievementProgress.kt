/*
 * Snapshot of progress toward an achievement's tiers, deriving unlock state and the remaining
 * count.
 */
package ru.bribevia.app

data class AchievementProgress(
    val done: Int,
    val total: Int,
    val reached: Int,
    val next: AchievementTier?,
) {
    /**
     * Any reached value of zero or more counts as unlocked, and a negative value means not
     * unlocked.
     */
    val unlocked: Boolean
        get() = reached >= 0
    /**
     * Example: required 10 and done 7 give 3. With no next tier this is 0.
     */
    val left: Int
        get() = next?.let { it.required - done } ?: 0
}
