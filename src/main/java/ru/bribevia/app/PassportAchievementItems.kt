/*
 * Builds the lazy-list items for the marks section: a header with a count, a highlights block and
 * a row of filter chips, each function adding exactly one item. The highlights are derived from
 * the per-achievement progress map. The chips write their key into the caller's MutableState and
 * read it back to mark which one is selected.
 */
package ru.bribevia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// region LazyList contents

internal fun LazyListScope.marksHeaderItem(count: Int, catalog: Catalog) {
    // The count is set against the catalog's total, so a count of 3 with 12 catalog achievements
    // shows "3 из 12".
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SerifTitle("Марки", size = 22, modifier = Modifier.weight(1f))
            Text(
                "$count из ${catalog.achievements.size}",
                color = Oyr.ink6, fontSize = 12.sp, fontFamily = Oyr.mono
            )
        }
    }
}

internal fun LazyListScope.achievementHighlightsItem(
    achievements: Map<Achievement, AchievementProgress>,
    onOpen: (Achievement) -> Unit
) {
    item {
        // Keeps entries that have a next tier and some progress, fewest remaining first, so left 2
        // comes before left 5. At most three are kept.
        val nearest = achievements.entries
            .filter { it.value.next != null && it.value.done > 0 }
            .sortedBy { it.value.left }
            .take(3)
        // Sorts unlocked entries by reached, which is also used as an index into tiers, so the
        // highest tier comes first rather than the latest in time.
        val recent = achievements.entries
            .filter { it.value.unlocked }
            .sortedByDescending { it.value.reached }
            .take(3)

        // The hint text appears only when both lists are empty.
        if (nearest.isEmpty() && recent.isEmpty()) {
            Text(
                "Отмечайте места — здесь появятся ближайшие марки.",
                color = Oyr.ink6, fontSize = 13.sp
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Reached marks come before nearest ones, and one achievement can appear in both
                // lists.
                recent.forEach { (achievement, progress) ->
                    Highlight(achievement, "получено: ${achievementLevels[achievement.tiers[progress.reached].level]}", reached = true) {
                        onOpen(achievement)
                    }
                }
                // The filter above keeps only entries with a non-null next, which the !! relies
                // on.
                nearest.forEach { (achievement, progress) ->
                    Highlight(
                        achievement = achievement,
                        label = "до уровня «${achievementLevels[progress.next!!.level]}» — ${progress.left}",
                        reached = false
                    ) { onOpen(achievement) }
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
internal fun LazyListScope.filterChipsItem(
    catalog: Catalog,
    selectedFilter: MutableState<String>
) {
    item {
        // Two fixed keys come first, then one chip per group that has at least one catalog
        // achievement, in achievementGroups order.
        val chips = buildList {
            add("all" to "Все")
            add("unlocked" to "Полученные")
            achievementGroups.forEach { (groupId, groupName) ->
                if (catalog.achievements.any { it.group == groupId }) {
                    add(groupId to groupName)
                }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // If the state holds a key with no chip, no chip shows as selected.
            chips.forEach { (value, label) ->
                OyrChip(
                    text = label, onClick = { selectedFilter.value = value },
                    selected = selectedFilter.value == value
                )
            }
        }
    }
}

// endregion

private fun markaRowKey(row: List<Achievement>) = "marka-" + row.joinToString { it.id }
