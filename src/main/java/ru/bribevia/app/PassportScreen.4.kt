package ru.bribevia.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
private fun LazyItemScope.RegionStampsItem(completedRegions: Set<*>, counts: Map<Kind, Int>, catalog: Catalog) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SerifTitle("\u0428\u0442\u0430\u043c\u043f\u044b \u0440\u0435\u0433\u0438\u043e\u043d\u043e\u0432", 22, Modifier.weight(1f))
            // getValue throws if counts has no REGION entry.
            Text("${counts.getValue(Kind.REGION)} \u0438\u0437 ${catalog.regions.size}", color = Oyr.ink6, fontSize = 12.sp, fontFamily = Oyr.mono)
        }
        if (completedRegions.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Stamp("\u2713", true, Modifier, true, true)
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
private fun LazyItemScope.RegionalRatingItem(catalog: Catalog, controller: OnlineController, json: JSONObject) {
    RegionalRating(catalog, controller, json)
}

// Panel listing the entries marked as favourites.
@Composable
private fun LazyItemScope.FavoritesItem(catalog: Catalog, favorites: Set<*>, onOpen: (Entry) -> Unit) {
    Panel {
        SerifTitle("\u041c\u043e\u0438 \u043b\u044e\u0431\u0438\u043c\u044b\u0435", 18)
        // Order follows catalog.all. Favourite ids missing from the catalog are ignored.
        val list = catalog.all.filter { favorites.contains(it.id) }
        if (list.isEmpty()) {
            Text("\u041e\u0442\u043c\u0435\u0447\u0430\u0439\u0442\u0435 \u043b\u044e\u0431\u0438\u043c\u044b\u0435 \u043c\u0435\u0441\u0442\u0430 \u0441\u0435\u0440\u0434\u0435\u0447\u043a\u043e\u043c.", color = Oyr.ink6, fontSize = 13.sp)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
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

@Composable
private fun RegionalRating(catalog: Catalog, controller: OnlineController, json: JSONObject) {
    val status = remember { mutableStateOf<String?>("\u043e\u0436\u0438\u0434\u0430\u043d\u0438\u0435") }
    // Starts empty rather than null, so before the fetch finishes the panel reports zero peers
    // instead of the no-catalog state.
    val rows = remember { mutableStateOf<List<RegionRating>?>(emptyList()) }
    val expanded = remember { mutableStateOf<String?>(null) }
    val members = remember { mutableStateOf<Map<String, List<MemberRating>>>(emptyMap()) }
    val memberStatus = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(controller) {
        // Runs again whenever controller changes. With no peer catalog, fetched stays null.
        // Otherwise every peer is queried concurrently on the IO dispatcher, and a peer that gives
        // no result yields null in its slot.
        val fetched = controller.catalog()?.let { source -> source.peers.map { peer -> source to peer } }?.let { tasks ->
            withContext(Dispatchers.IO) { tasks.map { (source, peer) -> async { remoteRegionalRating(source, peer) } }.awaitAll() }
        }
        // Null rows means no catalog. Non-responding peers are dropped, so peers counts only the
        // answers received.
        rows.value = fetched?.filterNotNull()
        // all() is true on an empty list, so a catalog with no peers shows the same status as one
        // where every peer failed.
        status.value = if (fetched == null) "\u043d\u0435\u0442 \u043a\u0430\u0442\u0430\u043b\u043e\u0433\u0430 \u0441\u043e\u0441\u0435\u0434\u0435\u0439" else if (fetched.all { it == null }) "\u043d\u0435 \u043e\u0442\u0432\u0435\u0447\u0430\u044e\u0442" else null
    }
    Panel("\u0420\u0435\u0433\u0438\u043e\u043d\u044b") {
        SerifTitle("\u0420\u0435\u0433\u0438\u043e\u043d\u0430\u043b\u044c\u043d\u044b\u0439 \u0440\u0435\u0439\u0442\u0438\u043d\u0433", 18)
        val aided = rows.value == null
        val peers = if (aided) 0 else rows.value.orEmpty().size
        val score = rows.value.orEmpty().sumOf { regionScore(it.stamps) }
        // json.length() is the key count. Peer scores 3 and 4 with 2 keys give 3 + 4 + 2 + 1 = 10.
        // The value is never below 1.
        val value = score + json.length() + 1
        // Null tells the callee there is no catalog, which is different from zero peers answering.
        val (text, items) = localRegionalRating(catalog, json, if (aided) null else peers, value, weight = 1f)
        Text("\u043e\u0447\u043a\u0438: $value - \u043b\u0435\u043d\u0442\u043e\u0447\u043a\u0438 x${json.length()}", color = Oyr.ink6, fontSize = 12.sp, fontFamily = Oyr.mono)
        // Read at each composition, not taken from the effect's earlier result.
        if (controller.catalog() == null) Text("\u043a\u0430\u0442\u0430\u043b\u043e\u0433 \u0441\u043e\u0441\u0435\u0434\u0435\u0439 \u043d\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043d", color = Oyr.ink6, fontSize = 12.sp)
        Text("\u0437\u0430\u0433\u043b\u044f\u043d\u0443\u043b\u043e \u0441\u043e\u0441\u0435\u0434\u0435\u0439: ${if (aided) 0 else peers} \u00b7 ${status.value}", color = Oyr.ink6, fontSize = 12.sp, fontFamily = Oyr.mono)
        // Only the top 10 rows are listed, ranked from 1.
        items.take(10).forEachIndexed { index, row ->
            val name = row.region.name
            val stamps = stamps(row.stamp).size
            Text("${index + 1}. $name \u00b7 ${row.score} \u043e\u0447. \u00b7 \u0448\u0442\u0430\u043c\u043f\u044b ${stamps}", fontSize = 13.sp)
        }
    }
}
