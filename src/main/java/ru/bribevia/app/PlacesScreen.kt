/*
 * Shows a tabbed, searchable list of catalog entries, with one tab per Kind and a row of filter
 * chips, and sends every user action back through the callbacks it is given. The tab, query, chip
 * and suggestion state is held in rememberSaveable. One remembered computation turns that state
 * and the visited, favorites and wishlist sets into the shown list, plus a count of cities hidden
 * by the default top-tier limit. On the city tab, when nothing matches the typed name and suggest
 * is given, a prompt can be swapped for a suggestion card.
 */
package ru.bribevia.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Cream = Oyr.paper

/**
 * Sets, callbacks and suggest come from the caller; a null suggest never shows the suggestion
 * prompt, and manual is only read when visited is empty.
 */
@Composable
internal fun PlacesScreen(
    catalog: Catalog,
    visited: Set<String>,
    manual: Set<String>,
    favorites: Set<String>,
    toggle: (Entry) -> Unit,
    favorite: (Entry) -> Unit,
    openDetails: (Entry) -> Unit,
    groupCities: Boolean = false,
    wishlist: Set<String> = emptySet(),
    wish: (Entry) -> Unit = {},
    suggest: ((String) -> Unit)? = null,
) {
    // Index into Kind.entries; it also picks the search placeholder and the tab that is
    // highlighted.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var query by rememberSaveable { mutableStateOf("") }
    // 0 all, 1 visited, 2 favorites, 3 wishlist; these codes follow the order of the chip labels
    // further down.
    var filter by rememberSaveable { mutableIntStateOf(0) }
    var capitalsOnly by rememberSaveable { mutableStateOf(false) }
    var authorOnly by rememberSaveable { mutableStateOf(false) }
    // Once true, the suggestion card replaces the prompt, and limitToTop stays off until the query
    // changes.
    var suggesting by rememberSaveable(query) { mutableStateOf(false) }

    val kind = Kind.entries[tab]
    val items = catalog.entries(kind)
    // Keyed on catalog and kind, so the author chip only appears when at least one entry on the
    // current tab carries the mark.
    val hasAuthorMarks = remember(catalog, kind) { items.any { it.info.authorChoice } }
    // When no city has a tier above zero, nothing is limited and no hint is shown.
    val hasTiers = remember(catalog) { catalog.cities.any { it.info.tier > 0 } }
    // Пока на вкладке городов не задан ни поиск, ни фильтр, мелкие города
    // (кроме столиц и уже посещённых) скрываются.
    val limitToTop = kind == Kind.CITY && hasTiers && !suggesting && query.isBlank() && filter == 0 &&
        !capitalsOnly && !authorOnly

    // Every input that changes the result is a key, so the list is rebuilt only when one changes.
    // Example: 120 cities pass the filters and 80 of them are small, not capitals and unvisited,
    // so 40 are shown and hiddenByLimit is 80.
    val (sorted, hiddenByLimit) = remember(
        catalog, tab, query, filter, capitalsOnly, authorOnly,
        visited, favorites, wishlist, groupCities, limitToTop,
    ) {
        // Trimming, lowercasing and turning ё into е on both sides lets "Орёл" match "орел". The
        // haystack is name plus subtitle, so a query can hit either.
        val q = query.trim().lowercase().replace('ё', 'е')
        // All conditions must hold together, and capitalsOnly only counts on the city tab even
        // though its saved value carries over to other tabs.
        val baseFiltered = items.filter { e ->
            (q.isEmpty() || (e.name + " " + e.subtitle).lowercase().replace('ё', 'е').contains(q)) &&
            (filter == 0 ||
                (filter == 1 && e.id in visited) ||
                (filter == 2 && e.id in favorites) ||
                (filter == 3 && e.id in wishlist)) &&
            (kind != Kind.CITY || !capitalsOnly || e.capital) &&
            (!authorOnly || e.info.authorChoice)
        }
        // Only entries that are small, not capitals and not visited are dropped, so visited small
        // towns stay listed.
        val filtered = if (limitToTop) {
            baseFiltered.filter { !(it.smallCity && !it.capital && it.id !in visited) }
        } else baseFiltered
        (if (kind == Kind.CITY && groupCities)
            filtered.sortedWith(
                compareBy<Entry>({ it.info.tier }, { it.name }, { it.subtitle })
            )
        else filtered) to (baseFiltered.size - filtered.size)
    }

    TabRow(
        selectedTabIndex = tab,
        containerColor = Cream,
        contentColor = Oyr.sea,
    ) {
        // Each label shows visited over total for its kind, such as "3/120", counting only the
        // visited set and never manual.
        Kind.entries.forEachIndexed { i, k ->
            Tab(
                selected = tab == i,
                onClick = { tab = i },
                text = {
                    Text("${stringResource(k.titleRes)} ${catalog.entries(k).count { it.id in visited }}/${catalog.entries(k).size}")
                },
            )
        }
    }

    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(12.dp),
        color = Oyr.card,
        border = BorderStroke(1.dp, Oyr.line),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 12.dp)) {
            Text("🔍", Modifier.padding(end = 8.dp))
            // The decoration box draws the tab's placeholder only while the query is empty;
            // inner() is always drawn so the cursor and text stay visible.
            BasicTextField(
                value = query,
                onValueChange = { query = it },
                singleLine = true,
                textStyle = TextStyle(fontSize = 14.sp, color = Oyr.ink),
                modifier = Modifier.weight(1f).padding(vertical = 12.dp),
                decorationBox = { inner ->
                    if (query.isEmpty()) {
                        Text(stringResource(Kind.entries[tab].searchRes), color = Oyr.ink4, fontSize = 14.sp)
                    }
                    inner()
                },
            )
            if (query.isNotEmpty()) {
                // Clearing the query can turn limitToTop back on and bring the hint back.
                Text("✕", color = Oyr.ink4, modifier = Modifier.clickable { query = "" }.padding(4.dp))
            }
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The index i becomes the filter code, so reordering these labels changes what each chip
        // filters.
        listOf(
            "Все",
            "Посещённые",
            "Любимые",
            "Хочу посетить",
        ).forEachIndexed { i, label ->
            OyrChip(label, filter == i, { filter = i })
        }
        if (kind == Kind.CITY) {
            OyrChip("Столицы", capitalsOnly, { capitalsOnly = !capitalsOnly })
        }
        if (hasAuthorMarks) {
            OyrChip("★ Выбор автора", authorOnly, { authorOnly = !authorOnly })
        }
        // Count of rows shown after the top-tier limit, not counting hidden ones.
        Text(
            sorted.size.toString(),
            fontSize = 11.sp, color = Oyr.ink4, fontFamily = Oyr.mono,
        )
    }

    Spacer(Modifier.height(4.dp))

    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("places-list"),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Сообщаем, сколько мелких городов скрыто по умолчанию.
        if (kind == Kind.CITY && hasTiers && hiddenByLimit > 0) {
            item {
                Text(
                    stringResource(R.string.f_top_hint, hiddenByLimit),
                    fontSize = 11.sp,
                    color = Oyr.ink4,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                )
            }
        }
        // Shadows the outer items, so everything below uses the filtered and sorted list.
        val items = sorted
        // Shown only on the city tab when no entry is left; a blank query leaves this item empty.
        if (kind == Kind.CITY && items.isEmpty() && suggest != null) item {
            val name = query.trim()
            if (name.isNotEmpty()) {
                if (!suggesting) {
                    Surface(
                        shape = RoundedCornerShape(10.dp), color = Color.Transparent,
                        border = BorderStroke(1.dp, Oyr.seaBright), modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Tapping sets suggesting, a saved flag, so the card survives recreation
                        // until the query changes the list.
                        Row(Modifier.clickable { suggesting = true }.padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text("＋", fontSize = 18.sp, color = Oyr.seaBright, modifier = Modifier.padding(end = 8.dp))
                            Column {
                                Text(stringResource(R.string.cty_suggest_no, name), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Oyr.ink)
                                Text(stringResource(R.string.cty_suggest_ask), fontSize = 11.sp, color = Oyr.ink3)
                            }
                        }
                    }
                } else {
                    // The card receives the trimmed name, and its callback hands that same name to
                    // suggest.
                    CatalogSuggestCard(name) { suggest(name) }
                }
            }
        }
        // Keys join kind name and id so equal ids from different kinds do not collide; the inner
        // key uses the same value.
        items(items, key = { it.kind.name + it.id }, contentType = { "place" }) { e ->
            key(e.kind.name + e.id) {
                // The icon is picked by kind, and the checked state falls back to manual only
                // while visited is empty.
                PlaceCard(
                    e,
                    e.id in visited.ifEmpty { manual }, Modifier,
                    onToggle = { toggle(e) }, favorited = e.id in favorites, onFavorite = { favorite(e) },
                    wished = e.id in wishlist, onWish = { wish(e) },
                    info = e.info, onDetails = { openDetails(e) },
                )
            }
        }
    }
}
