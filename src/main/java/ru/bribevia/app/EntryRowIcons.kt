/*
 * Draws the three row-button icons; wishlist and favorite test the entry's id against the caller's
 * set and switch icon, spoken label and tint together from that one result.
 */
package ru.bribevia.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Icons of an entry row's buttons; membership of the entry's id in a set picks the filled icon.

@Composable
internal fun detailsIcon(entry: Entry) {
    // The spoken label carries the entry's name, so each row's details button reads differently.
    Icon(Icons.Outlined.Info, "Открыть карточку: ${entry.name}", tint = Oyr.sea)
}

@Composable
internal fun wishlistIcon(wishlistIds: Set<String>, entry: Entry) {
    val wished = entry.id in wishlistIds
    // The label names the action a tap would take: removal when wished, adding otherwise.
    Icon(
        if (wished) Icons.Outlined.Bookmark else Icons.Outlined.BookmarkBorder,
        if (wished) "Убрать из планов" else "Хочу посетить",
        tint = if (wished) Oyr.sea else Oyr.ink4,
    )
}

@Composable
internal fun favoriteIcon(favoriteIds: Set<String>, entry: Entry) {
    // An empty set gives the outline heart in ink4 for every entry.
    val favorite = entry.id in favoriteIds
    Icon(
        if (favorite) Icons.Outlined.Favorite else Icons.Outlined.FavoriteBorder,
        if (favorite) "Убрать из любимых" else "В любимые",
        tint = if (favorite) Oyr.cinnabar else Oyr.ink4,
    )
}
