/*
 * Draws two Compose pieces: a card row for one Entry and a ring chart of visited places against a
 * total. EntryRow reads its main values from the entry. It also reads the top-level values data,
 * lastLatLng and selectedId to count recommended spots and to measure distance. It keeps no state
 * of its own: the id sets passed in decide which icons show, and taps go back through the
 * callbacks. VisitProgressChart works only from its arguments. It clamps the count first, so the
 * ring, the percent and the number below always agree.
 */
package ru.bribevia.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

private val Green = Oyr.sea
private val Ink = Oyr.ink

@Composable
fun EntryRow(
    entry: Entry,
    visited: Set<String>,
    bookmarks: Set<String>,
    wishlist: Set<String>,
    favorites: Set<String>,
    showDistance: Boolean,
    onShowInfo: (Entry) -> Unit,
    onToggleVisited: (Entry) -> Unit,
    onToggleBookmark: (Entry) -> Unit,
    onToggleFavorite: (Entry) -> Unit,
) {
    // A blank date gives an empty string. If parsing or formatting throws, runCatching falls back
    // to the raw entry.date text, so the row never fails on a bad date.
    val date =
        if (entry.date.isBlank()) ""
        else runCatching { SimpleDateFormat("d MMM", Locale("ru")).format(DateTimeFormatter.ISO_DATE.parse(entry.date) as java.time.LocalDate) }
            .getOrDefault(entry.date)

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Oyr.paper),
        border = BorderStroke(1.dp, Oyr.line2),
        shape = RoundedCornerShape(ui(14).dp),
    ) {
        Row(
            modifier = Modifier.padding(start = ui(10).dp, top = ui(6).dp, end = ui(4).dp, bottom = ui(6).dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(ui(4).dp),
        ) {
            Text(entry.emoji, fontSize = ui(18).sp)
            Column(modifier = Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    KindChip(entry.kind)
                    Text(entry.name, fontSize = ui(14).sp, fontWeight = FontWeight.SemiBold, lineHeight = ui(17).sp)
                }
                Text(
                    buildString {
                        // The date prefix appears only for the types "события" and "совет", and
                        // only when date is not blank. A null or blank city becomes "Россия" and a
                        // null district becomes "без района", so with no date, city or district
                        // the line reads "Россия · без района".
                        append(if (entry.type in setOf("события", "совет") && date.isNotBlank()) "$date · " else "")
                        append(entry.city.orEmpty().ifBlank { "Россия" })
                        append(" · ")
                        append(entry.district ?: "без района")
                    },
                    fontSize = ui(11).sp,
                    color = Oyr.ink3,
                )
                if (entry.type == "события") {
                    // Spot ids that are not in spotById are dropped, so the count covers only
                    // spots that resolve. The 0.65 cutoff counts values equal to it: q values 0.7,
                    // 0.65 and 0.5 show "2/3 рекоменд.".
                    val qs = entry.spots.mapNotNull { e -> data.spotById[e.id]?.q }
                    if (qs.isNotEmpty()) {
                        Text(
                            "${qs.filter { it >= 0.65 }.size}/${qs.size} рекоменд.",
                            fontSize = ui(11).sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Green,
                        )
                    }
                }
                if (showDistance && entry.lat != null && entry.lng != null) {
                    // The last known location is used first, then the selected place's
                    // coordinates. If neither exists, d stays null and no distance is shown.
                    val here = lastLatLng ?: data.places.firstOrNull { it.id == selectedId }?.let { it.lat to it.lng }
                    val d = here?.let { haversineKm(it.first, it.second, entry.lat, entry.lng) }
                    if (d != null)
                        Text(
                            buildString {
                                // Under 1 km the distance is shown in rounded metres, so 0.4321
                                // gives "432 м". Otherwise it is rounded to one decimal, so 12.345
                                // becomes 123.45, then 123, then "12.3 км". The " от центра"
                                // suffix marks a distance measured from the selected place rather
                                // than the user's own position.
                                append(if (d < 1) "${(d * 1000).roundToInt()} м" else "${((d * 10).roundToInt()) / 10.0} км")
                                if (lastLatLng == null) append(" от центра")
                            },
                            fontSize = ui(11).sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Oyr.sea,
                        )
                }
            }
            IconButton(onClick = { onShowInfo(entry) }) {
                Icon(Icons.Outlined.Info, "Открыть карточку: ${entry.name}", tint = Green)
            }
            // Membership in visited alone picks the filled or outline icon, its label and its
            // tint. The row only reports the tap, and the caller must update the set to flip the
            // icon.
            IconButton(onClick = { onToggleVisited(entry) }) {
                Icon(
                    if (entry.id in visited) Icons.Outlined.Bookmark else Icons.Outlined.BookmarkBorder,
                    if (entry.id in visited) "Убрать из планов" else "Хочу посетить",
                    tint = if (entry.id in visited) Oyr.sea else Oyr.ink4,
                )
            }
            IconButton(onClick = { onToggleFavorite(entry) }) {
                Icon(
                    if (entry.id in favorites) Icons.Outlined.Favorite else Icons.Outlined.FavoriteBorder,
                    if (entry.id in favorites) "Убрать из любимых" else "В любимые",
                    tint = if (entry.id in favorites) Oyr.cinnabar else Oyr.ink4,
                )
            }
        }
    }
}


@Composable
fun VisitProgressChart(
    label: String,
    visited: Int,
    total: Int,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The count is clamped to the range 0 to max(total, 0), and a total of 0 or less gives a 0
    // share without dividing. For example, visited 12 of total 10 shows 10 and 100%.
    val shown = visited.coerceIn(0, total.coerceAtLeast(0))
    // A share of 3 in 1000 gives "0,3%", because the Russian locale uses a decimal comma. A share
    // of 15 in 1000 truncates to "1%".
    val raw = if (total > 0) shown.toFloat() / total.toFloat() else 0f
    // Below one percent, show one decimal so a small share doesn't read as 0%
    val percentText =
        if (raw > 0f && raw < 0.01f) String.format(Locale.forLanguageTag("ru-RU"), "%.1f%%", raw * 100f)
        else "${(raw * 100).toInt()}%"
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(label, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        // aspectRatio(1f) keeps the box square, so the indicator draws a circle and the percent
        // text sits centred inside it.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f), contentAlignment = Alignment.Center) {
            // The semantics description lets screen readers announce the clamped count and total,
            // not just a bare progress value.
            CircularProgressIndicator(
                progress = { raw },
                modifier = Modifier.fillMaxSize().semantics { contentDescription = "$label: посещено $shown из $total" },
                color = color,
                trackColor = color.copy(alpha = 0.12f),
                strokeCap = StrokeCap.Round,
                strokeWidth = 7.dp,
            )
        Text(percentText, color = color, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        }
        // This shows the clamped count rather than the raw visited argument, so it matches the
        // ring and the percent.
        Text(shown.toString(), color = Ink, fontSize = 23.sp, fontWeight = FontWeight.Bold)
        Text("из $total", color = Color(0xFF6F7F75), fontSize = 12.sp)
    }
}
