/*
 * Holds one achievement's fixed definition: display text, group, targets and its tiers.
 */
package ru.bribevia.app

data class Achievement(
    val id: String,
    val title: String,
    val description: String,
    val icon: String,
    val group: String,
    val placeTargets: Boolean,
    val targets: List<String>,
    val tiers: List<AchievementTier>,
)
