/*
 * Renders a scrollable list of place entries as cards. Each card's visited, favorite and wishlist
 * marks come from sets of entry ids passed in by the caller. PlacesScreen decides which entries
 * appear and adds footer buttons for revealing or hiding small cities and for clearing the search,
 * while EntryRow draws one card. Neither function changes those sets itself. Taps are reported
 * through the callbacks, and the caller must pass updated sets back before any mark changes.
 */
package ru.bribevia.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun PlacesScreen(
    entries: List<Entry>,
    smallEntries: List<Entry>,
    visited: Set<String>,
    manual: Set<String>,
    favorites: Set<String>,
    wishlist: Set<String>,
    groupCities: Boolean,
    toggle: (Entry) -> Unit,
    favorite: (Entry) -> Unit,
    wish: (Entry) -> Unit,
    openDetails: (Entry) -> Unit,
    onQueryChange: (String) -> Unit,
) {
    // Small cities stay collapsed until the user asks for them.
    var showSmall by remember { mutableStateOf(false) }
    // Small entries are appended after the main ones, so with 5 entries and 3 small ones the
    // expanded list has 8 rows in that order.
    val shown = if (showSmall) entries + smallEntries else entries
    val smallCount = smallEntries.size
    Column(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Entry ids serve as item keys, so an id must not repeat across entries and
            // smallEntries combined, because lazy lists reject duplicate keys.
            items(shown, key = { it.id }) { e ->
                EntryRow(e, visited, manual, favorites, wishlist, groupCities, toggle, favorite, wish, openDetails)
            }
            // Only one of the reveal and hide buttons shows at a time, and the reveal button is
            // skipped when there are no small entries to add.
            if (!showSmall && smallCount > 0) {
                item {
                    OutlinedButton(
                        onClick = { showSmall = true },
                        modifier = Modifier.fillMaxWidth(),
                        border = BorderStroke(1.dp, Oyr.line),
                    ) {
                        Text("Показать малые города ($smallCount)")
                    }
                }
            }
            if (showSmall) {
                item {
                    TextButton(
                        onClick = { showSmall = false },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Скрыть малые города")
                    }
                }
            }
            // The check runs on the list actually shown. So with no main entries but 3 collapsed
            // small ones, the reset button appears next to the reveal button.
            if (shown.isEmpty()) {
                item {
                    // Clears the search query.
                    OutlinedButton(
                        onClick = { onQueryChange("") },
                        modifier = Modifier.fillMaxWidth(),
                        border = BorderStroke(1.dp, Oyr.line),
                    ) {
                        Text("Сбросить поиск")
                    }
                }
            }
        }
    }
}

@Composable
private fun EntryRow(
    e: Entry,
    visited: Set<String>,
    manual: Set<String>,
    favorites: Set<String>,
    wishlist: Set<String>,
    groupCities: Boolean,
    toggle: (Entry) -> Unit,
    favorite: (Entry) -> Unit,
    wish: (Entry) -> Unit,
    openDetails: (Entry) -> Unit,
) {
    // A visited entry gets a tinted border and a tinted visit mark. The check mark in the label
    // depends on manual instead, so an id that is in visited but not in manual is tinted without a
    // check.
    val isVisited = visited.contains(e.id)
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = Oyr.card,
        border = BorderStroke(1.dp, if (isVisited) Oyr.cinnabar.copy(alpha = 0.35f) else Oyr.line),
    ) {
        // Tapping the card anywhere outside the three marks opens the details, since each mark
        // handles its own taps.
        Column(
            modifier = Modifier.fillMaxWidth().clickable { openDetails(e) }.padding(horizontal = 14.dp, vertical = 11.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Inside a city group the city name is already in the header.
            Text(if (groupCities) e.name else "${e.subtitle} · ${e.name}")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    if (e.id in manual) "посетил ✓" else "посетил",
                    color = if (isVisited) Oyr.cinnabar else Oyr.line,
                    modifier = Modifier.clickable { toggle(e) },
                )
                // Favorite and wishlist marks are tinted only when the id is in the matching set.
                // Each tap just forwards the entry and leaves any toggling to the callback.
                Text(
                    "★",
                    color = if (e.id in favorites) Oyr.cinnabar else Oyr.line,
                    modifier = Modifier.clickable { favorite(e) },
                )
                Text(
                    "хочу",
                    color = if (e.id in wishlist) Oyr.cinnabar else Oyr.line,
                    modifier = Modifier.clickable { wish(e) },
                )
            }
        }
    }
}
