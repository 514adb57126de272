/*
 * Renders one lazy-list row of achievement tiles spaced 10 dp apart, each taking an equal weight
 * of the width and opening its own achievement when tapped.
 */
package ru.bribevia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PassportScreenAchievementRow(
    private val items: List<List<Achievement>>,
    private val states: Map<Achievement, AchievementProgress>,
    private val openAchievement: (Achievement) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // states.getValue throws if an achievement has no progress entry, so the map must
            // cover every achievement in the row.
            row.forEach { achievement ->
                Marka(
                    achievement,
                    states.getValue(achievement),
                    Modifier.weight(1f),
                    { openAchievement(achievement) },
                )
            }
            // With a single tile, a spacer of equal weight takes the other half, so the lone tile
            // keeps half the width instead of stretching across the row.
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
