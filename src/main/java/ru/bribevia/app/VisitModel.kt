package ru.bribevia.app

val achievementLevels = mapOf("bronze" to "Бронза", "silver" to "Серебро", "gold" to "Золото")

val achievementGroups = mapOf(
    "thematic" to "Тематические",
    "federal-district" to "Федеральные округа",
    "macro-region" to "Макрорегионы"
)

// The level is the index of the highest tier whose requirement is met, or -1 if none is.
fun Achievement.progress(marks: Set<String>): AchievementProgress {
    val visited = targets.count(marks::contains)
    // With 7 visited and requirements 5, 10, 20, level is 0 and next is the 10 tier; level -1
    // makes next the first tier.
    val achieved = tiers.indices.lastOrNull { visited >= tiers[it].required } ?: -1
    return AchievementProgress(
        done = visited,
        total = targets.size,
        reached = achieved,
        next = tiers.getOrNull(achieved + 1)
    )
}
