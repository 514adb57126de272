/*
 * Supplies passport-screen items for a lazy list, each drawn in a LazyItemScope. The stamps header
 * shows how many regions are collected against the catalog's region count, plus a stamp row when
 * any region is complete. The rating item hands its inputs to RegionalRating unchanged. The
 * favourites panel filters the catalog by a caller-owned id set and shows one chip per match. Taps
 * are passed back through onOpen, and no item here changes the sets or counts it reads.
 */
package ru.bribevia.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Header of the region stamps section: collected count and fully completed regions.
@Composable
internal fun LazyItemScope.RegionStampsItem(completedRegions: Set<*>, counts: Map<Kind, Int>, catalog: Catalog) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SerifTitle("\u0428\u0442\u0430\u043c\u043f\u044b \u0440\u0435\u0433\u0438\u043e\u043d\u043e\u0432", 22, Modifier.weight(1f))
            // getValue throws if counts has no REGION entry.
            Text("${counts.getValue(Kind.REGION)} \u0438\u0437 ${catalog.regions.size}", color = Oyr.ink6, fontSize = 12.sp, fontFamily = Oyr.mono)
        }
        // The whole completion row is left out when no region is complete, and only the set's size
        // is used, never its elements.
        if (completedRegions.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Stamp("\u2713", true, Modifier, true, true)
                // The count appears twice: once as a number and once passed to plural along with
                // three word forms.
                Text(
                    "\u0421\u043e\u0431\u0440\u0430\u043d\u044b \u0432\u0441\u0435 \u0433\u043e\u0440\u043e\u0434\u0430: " + completedRegions.size + " " +
                        plural(completedRegions.size, "\u0440\u0435\u0433\u0438\u043e\u043d", "\u0440\u0435\u0433\u0438\u043e\u043d\u0430", "\u0440\u0435\u0433\u0438\u043e\u043d\u043e\u0432"),
                    fontSize = 13.sp
                )
            }
        }
    }
}

// Key for a row of stamps in the lazy list.
private fun stampRowKey(row: List<Entry>): Any = "stamp-" + row.first().id

@Composable
internal fun LazyItemScope.RegionalRatingItem(catalog: Catalog, controller: OnlineController, json: JSONObject?) {
    // A null json is passed on as is, so any handling of a missing rating rests with
    // RegionalRating.
    RegionalRating(catalog, controller, json)
}

// Panel listing the entries marked as favourites.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.FavoritesItem(catalog: Catalog, favorites: Set<*>, onOpen: (Entry) -> Unit) {
    Panel {
        SerifTitle("\u041c\u043e\u0438 \u043b\u044e\u0431\u0438\u043c\u044b\u0435", 18)
        // Order follows catalog.all. Favourite ids missing from the catalog are ignored.
        val list = catalog.all.filter { favorites.contains(it.id) }
        // When no catalog entry is a favourite, the hint shows and the FlowRow below still
        // composes, only with no chips.
        if (list.isEmpty()) {
            Text("\u041e\u0442\u043c\u0435\u0447\u0430\u0439\u0442\u0435 \u043b\u044e\u0431\u0438\u043c\u044b\u0435 \u043c\u0435\u0441\u0442\u0430 \u0441\u0435\u0440\u0434\u0435\u0447\u043a\u043e\u043c.", color = Oyr.ink6, fontSize = 13.sp)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each chip just forwards its entry to onOpen, and this panel never adds or removes
            // favourites itself.
            list.forEach { entry ->
                AssistChip(
                    onClick = { onOpen(entry) },
                    label = { Text(entry.name) },
                    border = BorderStroke(1.dp, Oyr.line)
                )
            }
        }
    }
}
