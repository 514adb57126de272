/*
 * Small pieces of the entry lists: the rows that reveal and fold small cities, the suggest button
 * and card, a row marked by plain id sets, and the card of one entry. They keep no state of their
 * own beyond what the caller hands in, and report taps through callbacks.
 */
package ru.bribevia.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Reveals the small cities while they are folded; count is how many of them the list hides.
@Composable
internal fun SmallCitiesRow(showSmall: MutableState<Boolean>, count: Int) {
    if (!showSmall.value) {
        OutlinedButton(
            onClick = { showSmall.value = true },
            modifier = Modifier.fillMaxWidth(),
            border = BorderStroke(1.dp, Oyr.line),
        ) {
            Text("Показать малые города ($count)")
        }
    }
}

// Folds the small cities back.
@Composable
internal fun SmallFoldButton(showSmall: MutableState<Boolean>) {
    TextButton(
        onClick = { showSmall.value = false },
        modifier = Modifier.fillMaxWidth(),
        content = SortSmallCitiesText,
    )
}

// Opens the suggest form with an empty name.
@Composable
internal fun SuggestButton(onSuggest: (String) -> Unit) {
    OutlinedButton(
        onClick = { onSuggest("") },
        modifier = Modifier.fillMaxWidth(),
        border = BorderStroke(1.dp, Oyr.line),
        content = SuggestPlaceOutlinedText,
    )
}

// A card for a name the catalog lacks; its button hands the suggestion on.
@Composable
internal fun CatalogSuggestCard(name: String, onSuggest: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(10.dp), color = Color.Transparent,
        border = BorderStroke(1.dp, Oyr.seaBright), modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = Oyr.serif, color = Oyr.ink)
            OutlinedButton(onClick = onSuggest, content = SuggestThisPlaceOutlinedButtonText)
        }
    }
}

// A row whose four marks are tinted by plain id sets; each tap passes the entry's id on.
@Composable
internal fun EntryRow(
    entry: Entry,
    saved: Set<String>,
    visited: Set<String>,
    hidden: Set<String>,
    rated: Set<String>,
    groupByRegion: Boolean,
    onToggleSaved: (String) -> Unit,
    onToggleVisited: (String) -> Unit,
    onToggleHidden: (String) -> Unit,
    onRate: (String) -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = Oyr.card,
        border = BorderStroke(1.dp, if (entry.id in visited) Oyr.cinnabar.copy(alpha = 0.35f) else Oyr.line),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Inside a region group the region is already in the header.
            Text(if (groupByRegion || entry.subtitle.isEmpty()) entry.name else "${entry.subtitle} · ${entry.name}")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(
                    Triple("посетил", visited, onToggleVisited),
                    Triple("★", rated, onRate),
                    Triple("хочу", saved, onToggleSaved),
                    Triple("скрыть", hidden, onToggleHidden),
                ).forEach { (label, ids, onClick) ->
                    Text(
                        label,
                        color = if (entry.id in ids) Oyr.cinnabar else Oyr.line2,
                        modifier = Modifier.clickable { onClick(entry.id) },
                    )
                }
            }
        }
    }
}

// The card of one entry in a list: visit checkbox, name, subtitle and rating, then the wishlist
// and favourite buttons. Tapping the card elsewhere opens the details.
@Composable
internal fun PlaceCard(
    entry: Entry,
    checked: Boolean,
    modifier: Modifier = Modifier,
    onToggle: () -> Unit,
    favorited: Boolean,
    onFavorite: () -> Unit,
    wished: Boolean,
    onWish: () -> Unit,
    info: EntryInfo,
    onDetails: () -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Oyr.card,
        border = BorderStroke(1.dp, if (checked) Oyr.cinnabar.copy(alpha = 0.35f) else Oyr.line),
    ) {
        Row(
            modifier = Modifier.clickable(onClick = onDetails).padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = checked,
                onCheckedChange = { onToggle() },
                colors = CheckboxDefaults.colors(checkedColor = Oyr.cinnabar, uncheckedColor = Oyr.ink4),
            )
            Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                Text(
                    (if (info.authorChoice) "★ " else "") + entry.name,
                    color = Oyr.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = Oyr.serif,
                )
                if (entry.subtitle.isNotEmpty()) {
                    Text(entry.subtitle, color = Oyr.ink6, fontSize = 11.sp)
                }
                placeRatingLabel(info)?.let { Text(it, color = Oyr.gold, fontSize = 11.sp) }
            }
            IconButton(onClick = onWish, modifier = Modifier.size(40.dp)) {
                wishlistIcon(if (wished) setOf(entry.id) else emptySet(), entry)
            }
            IconButton(onClick = onFavorite, modifier = Modifier.size(40.dp)) {
                favoriteIcon(if (favorited) setOf(entry.id) else emptySet(), entry)
            }
        }
    }
}
