/*
 * Pairs a tier's level label with the count required to reach it.
 */
package ru.bribevia.app

data class AchievementTier(
    val level: String,
    val required: Int,
)
