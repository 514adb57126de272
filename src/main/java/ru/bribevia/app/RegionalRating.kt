/*
 * Shows a panel with a regional rating: the region comes from the server stats or from the
 * controller, a button opens a region picker, and the region's total city count and leaders are
 * listed. The picker's visibility is held in local remembered state. Choosing a region closes the
 * picker and passes the region id to controller.chooseRatingRegion.
 */
package ru.bribevia.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/* ─── Регион ─── */
@Composable
internal fun RegionalRating(catalog: Catalog, controller: OnlineController, stats: JSONObject?) {
    // Kept across recompositions by remember; the button sets it, and either a pick or a close
    // clears it.
    var pickingRegion by remember { mutableStateOf(false) }
    val region = stats
    // Регион берём из ответа сервера, иначе — выбранный в контроллере.
    val regionId = region?.optString("region_id") ?: controller.ratingRegion
    // Matched by id against the catalog; null when there is no id or no region has that id.
    val entry = regionId?.let { id -> catalog.regions.firstOrNull { it.id == id } }
    Panel {
        SerifTitle(
            "Знаток региона",
            size = 18
        )
        Text(
            "Кто собрал больше городов одного региона. Сравнивайтесь с земляками.",
            color = Oyr.ink6,
            fontSize = 13.sp
        )
        OutlinedButton(
            onClick = { pickingRegion = true },
            enabled = !controller.busy,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(text = entry?.name ?: "Выберите регион", maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Needs both the stats and a matching catalog entry; otherwise a hint is shown and the
        // early return skips the total and the leaders.
        if (stats == null || entry == null) {
            Text("Отметьте города, и здесь появится ваш регион.", color = Oyr.ink6, fontSize = 13.sp)
            return@Panel
        }
        // optInt yields 0 when the key is missing.
        val total = stats.optInt("total_cities")
        Text("${entry.name}: всего городов $total", color = Oyr.ink6, fontSize = 12.sp, fontFamily = Oyr.mono)
        val leaders = parseLeaders(stats.optJSONArray("leaders"))
        if (leaders.isEmpty()) {
            Text("Здесь пока никого нет — станьте первым.", color = Oyr.ink6, fontSize = 13.sp)
        } else {
            LeaderList(leaders, controller.nickname, false, controller.authorName, total)
        }
    }
    if (pickingRegion) {
        // sortedWith returns a new sorted list, so the catalog order stays as it is.
        val ready = catalog.regions.sortedWith(compareBy { it.name })
        RegionPicker(
            ready,
            onPick = { entry ->
                pickingRegion = false
                controller.chooseRatingRegion(entry.id)
            },
            onClose = { pickingRegion = false },
        )
    }
}
