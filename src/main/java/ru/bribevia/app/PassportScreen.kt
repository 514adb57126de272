/*
 * Builds the travel passport screen and turns leaderboard JSON rows into Leader values.
 * PassportScreen works out visited counts per kind, achievement progress and complete regions from
 * the catalog and the visited ids, and recomputes them only when those two inputs change. It then
 * lays out one scrolling column of sections. Rating, most-visited and regional sections rely on
 * the optional online controller and its statistics JSON. A saveable filter decides which
 * achievements are listed.
 */
package ru.bribevia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

private val kindLabels = listOf("Регионы", "Города", "Места")

/**
 * A null array gives an empty list, and entries that are not JSON objects are skipped. Missing
 * numbers read as 0 and missing flags as false, so {"position":1,"visited":5} at array slot 0
 * becomes Leader(1, 0, 5, false, false, "").
 */
fun parseLeaders(rows: JSONArray?): List<Leader> {
    if (rows == null) {
        return emptyList()
    }
    val out = mutableListOf<Leader>()
    val count = rows.length()
    for (index in 0 until count) {
        val row = rows.optJSONObject(index)
        var leader: Leader? = null
        if (row != null) {
            val position = row.optInt("position")
            // An explicit "index" wins over the array slot: a row at slot 2 holding "index":7 gets
            // 7, while a missing or null "index" gets 2.
            val rowIndex = if (row.has("index") && !row.isNull("index")) row.optInt("index") else index
            val visited = row.optInt("visited")
            val you = row.optBoolean("you")
            val author = row.optBoolean("author")
            // A missing or JSON-null nickname becomes an empty string, not the text "null".
            leader = Leader(
                position,
                rowIndex,
                visited,
                you,
                author,
                if (row.isNull("nickname")) "" else row.optString("nickname"),
            )
        }
        if (leader != null) {
            out.add(leader)
        }
    }
    return out
}

/**
 * A null online controller means no statistics. Rating data then reads as null, and the sync-gated
 * sections are left out.
 */
@Composable
fun PassportScreen(
    data: AppData,
    visited: Set<String>,
    favorites: Set<String>,
    openDetails: (Entry) -> Unit,
    openAchievement: (Achievement) -> Unit,
    sharePassport: () -> Unit,
    online: OnlineController?
) {
    val catalog = data.catalog
    val statistics = online?.statistics
    val someNickname = online?.nickname
    // The stored nickname is used only when it is non-blank and an account is active. Otherwise
    // the fixed default name is shown.
    val nickname = if (someNickname != null && someNickname.isNotBlank() && online.activeAccountId != null) {
        someNickname
    } else {
        "Путешественник"
    }
    // Visited count per kind of entry
    val kindCounts = remember(catalog, visited) {
        // Every Kind gets a key, even with zero visited entries, so later lookups by kind find a
        // count.
        Kind.entries.associateWith { kind -> catalog.entries(kind).count { visited.contains(it.id) } }
    }

    val progressByAchievement = remember(catalog, visited) {
        // Every catalog achievement is a key. This is why getValue in the filter below cannot
        // miss, since that list is filtered from the same catalog.
        catalog.achievements.associateWith { it.progress(visited) }
    }

    val unlockedCount = progressByAchievement.values.count { it.unlocked }

    val completeRegions = remember(catalog, visited) {
        completeRegions(catalog, visited)
    }

    val categories: JSONObject? = statistics?.optJSONObject("categories")
    val regionStats: JSONObject? = categories?.optJSONObject("region")
    // Saved state keeps the chosen filter across recreation. The state object itself goes to
    // filterChipsItem so the chips can change it.
    val achievementFilterState = rememberSaveable { mutableStateOf("all") }
    val achievementFilter by achievementFilterState

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        passportHeader(regionStats, kindCounts, unlockedCount, catalog, online, sharePassport, nickname)
        item {
            passportProgressItem(catalog, kindCounts, categories)
        }
        item {
            RatingPanel(online, statistics, nickname)
        }
        if (online != null && online.syncEnabled) {
            item {
                passportMostVisitedItem(catalog, statistics, openDetails)
            }
        }
        marksHeaderItem(unlockedCount, catalog)
        achievementHighlightsItem(progressByAchievement, openAchievement)
        filterChipsItem(catalog, achievementFilterState)
        // "all" keeps every achievement, "unlocked" only unlocked ones, anything else is a group name
        val shownAchievements = catalog.achievements.filter { achievement ->
            when (achievementFilter) {
                "all" -> true
                "unlocked" -> progressByAchievement.getValue(achievement).unlocked
                else -> achievement.group == achievementFilter
            }
        }
        if (shownAchievements.isEmpty()) {
            item {
                ComposableSingletonsPassportScreen.emptyStampsText(this)
            }
        }
        // Achievements are shown two per row. Five achievements give rows [a,b], [c,d], [e] with
        // keys "a|b", "c|d", "e", so rows keep their identity while the list changes.
        items(shownAchievements.chunked(2), key = { row -> row.joinToString("|") { it.id } }) { row ->
            PassportScreenAchievementRow(listOf(row), progressByAchievement, openAchievement)(this, 0)
        }
        item {
            RegionStampsItem(completeRegions, kindCounts, catalog)
        }
        val regionRows = catalog.regions
            .sortedWith(compareByDescending<Entry> { visited.contains(it.id) }.thenBy { it.name })
            .chunked(3)
        items(regionRows, key = { row -> row.joinToString("|") { it.id } }) { row ->
            PassportScreenItemContent(listOf(row), openDetails, visited, completeRegions)(this, 0)
        }
        // The regional rating needs both a signed-in account and sync, which is stricter than the
        // most-visited section.
        if (online != null && online.authenticated && online.syncEnabled) {
            item {
                // The region rating reads the statistics' region_rating object.
                RegionalRatingItem(catalog, online, statistics?.optJSONObject("region_rating"))
            }
        }
        item {
            FavoritesItem(catalog, favorites, openDetails)
        }
    }
}
