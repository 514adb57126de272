/*
 * Draws one row of an entry list and sends every user action back through callbacks. The row keeps
 * no state of its own: `checked` and the id sets come from the caller, and any change shows only
 * when the caller recomposes with new values. Test tags combine the entry's kind and id so each
 * control can be found per entry.
 */
package ru.bribevia.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Short local names for two palette colors, used below for the population line and the entry name.
 */
private val Green = Oyr.sea
private val Ink = Oyr.ink

// One entry row: a checkbox, an optional region emblem, the label column, and the
// details, wishlist and favorite buttons.
@Composable
private fun EntryRowContent(
    entry: Entry,
    checked: Boolean,
    visitedIds: Set<String>,
    wishlistIds: Set<String>,
    favoriteIds: Set<String>,
    citySubtitleHidden: Boolean,
    onVisitToggle: (Entry) -> Unit,
    onDetailsClick: (Entry) -> Unit,
    onWishlistClick: (Entry) -> Unit,
    onFavoriteClick: (Entry) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // `onCheckedChange` ignores the new value and calls the same toggle as the label, so the
        // caller decides the resulting state.
        Checkbox(
            checked = checked,
            onCheckedChange = { onVisitToggle(entry) },
            modifier = Modifier.testTag("visit-${entry.kind}-${entry.id}"),
            colors = CheckboxDefaults.colors(
                checkedColor = Oyr.cinnabar,
                uncheckedColor = Oyr.ink4
            )
        )
        // Only regions get an emblem; other kinds start their label right after the checkbox.
        if (entry.kind == Kind.REGION) {
            RegionEmblem(
                entry = entry,
                modifier = Modifier
                    .size(30.dp)
                    .padding(end = 4.dp)
            )
        }
        // Weight 1f gives the label all width left over, which pushes the three 40 dp buttons to
        // the end. Its click runs the same toggle as the checkbox, giving a larger tap target.
        Column(
            modifier = Modifier
                .weight(1f)
                .testTag("label-${entry.kind}-${entry.id}")
                .clickable { onVisitToggle(entry) }
                .padding(vertical = 5.dp)
        ) {
            Text(
                // Author's pick marker prepended to the name.
                text = (if (entry.info.authorChoice) "★ " else "") + entry.name,
                color = Ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = Oyr.serif
            )
            // The subtitle is skipped when it is empty, and for cities also when
            // `citySubtitleHidden` is set.
            if (entry.subtitle.isNotEmpty() && !(entry.kind == Kind.CITY && citySubtitleHidden)) {
                Text(text = entry.subtitle, color = Oyr.ink6, fontSize = 11.sp)
            }
            if (entry.kind == Kind.PLACE) {
                // Rating shows only for places, and only when `placeRatingLabel` returns non-null.
                placeRatingLabel(entry.info)?.let { ratingText ->
                    Text(text = ratingText, color = Oyr.gold, fontSize = 11.sp)
                }
            }
            if (entry.kind == Kind.CITY) {
                // `listOfNotNull` drops absent parts: a non-capital city with no population gives
                // an empty list and no line, while a capital with a population gives two parts
                // joined by " · ".
                val parts = listOfNotNull(
                    "Столица региона".takeIf { entry.capital },
                    entry.info.population?.let { "≈ ${compactNumber(it)}" }
                )
                if (parts.isNotEmpty()) {
                    Text(text = parts.joinToString(" · "), color = Green, fontSize = 11.sp)
                }
            }
            // A traveler-added suggestion.
            if (entry.info.userSuggested) {
                Text(text = "✎ от путешественника", color = Oyr.taiga, fontSize = 10.sp)
            }
            // Shown when the caller marks the row checked although its id is not in `visitedIds`.
            if (checked && entry.id !in visitedIds) {
                Text(
                    text = "Отмечено по связанным местам",
                    color = Oyr.cinnabar,
                    fontSize = 10.sp
                )
            }
        }
        IconButton(
            onClick = { onDetailsClick(entry) },
            modifier = Modifier
                .size(40.dp)
                .testTag("details-${entry.kind}-${entry.id}")
        ) { detailsIcon(entry) }
        // `wishlistIcon` and `favoriteIcon` receive the id sets along with the entry for drawing
        // the icon.
        IconButton(
            onClick = { onWishlistClick(entry) },
            modifier = Modifier
                .size(40.dp)
                .testTag("wishlist-${entry.kind}-${entry.id}")
        ) { wishlistIcon(wishlistIds, entry) }
        IconButton(
            onClick = { onFavoriteClick(entry) },
            modifier = Modifier
                .size(40.dp)
                .testTag("favorite-${entry.kind}-${entry.id}")
        ) { favoriteIcon(favoriteIds, entry) }
    }
}
