package ru.bribevia.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The marks the screens show: manual visits, favourites and wishlist, held as Compose state so a
 * toggle shows at once. Every change is handed on as it happens: a guest's whole sets go to
 * onVisited / onFavorites / onWishlist; with an account, a visit goes to changed (entry, visited,
 * new manual set) and a favourite or wishlist mark to onMarkChange (entry, mark, selected).
 * Un-marking a visit waits in pendingRemoval for confirmRemoval ("Убрать") or cancelRemoval
 * ("Оставить").
 */
class TravelState(
    private val catalog: Catalog,
    visited: Set<String>,
    favorites: Set<String>,
    private val onVisited: (Set<String>) -> Unit,
    private val onFavorites: (Set<String>) -> Unit,
    private val changed: (Entry, Boolean, Set<String>) -> Unit = { _, _, _ -> },
    wishlist: Set<String> = emptySet(),
    private val onWishlist: (Set<String>) -> Unit = {},
    private val onMarkChange: (Entry, String, Boolean) -> Unit = { _, _, _ -> },
) {
    var manual by mutableStateOf(visited)
        private set
    var favorites by mutableStateOf(favorites)
        private set
    var wishlist by mutableStateOf(wishlist)
        private set
    var pendingRemoval by mutableStateOf<Entry?>(null)
        private set

    /** Marks at once; an entry that shows as visited (also through its children) asks first. */
    fun toggleVisit(entry: Entry) {
        if (entry.id in catalog.visited(manual)) {
            pendingRemoval = entry
            return
        }
        val next = manual + entry.id
        onVisited(next)
        changed(entry, true, next)
        manual = next
    }

    /** Drops the mark together with its children (a region's cities and places, a city's places). */
    fun confirmRemoval() {
        val entry = pendingRemoval ?: return
        pendingRemoval = null
        val next = catalog.remove(manual, entry)
        onVisited(next)
        changed(entry, false, next)
        manual = next
    }

    fun cancelRemoval() {
        pendingRemoval = null
    }

    fun toggleFavorite(entry: Entry) {
        favorites = toggled(entry, favorites, "favorite", onFavorites)
    }

    fun toggleWishlist(entry: Entry) {
        wishlist = toggled(entry, wishlist, "wishlist", onWishlist)
    }

    /** The set with the entry's id flipped, handed on as a guest's set and as an account's mark. */
    private fun toggled(entry: Entry, ids: Set<String>, mark: String, save: (Set<String>) -> Unit): Set<String> {
        val selected = entry.id !in ids
        val next = if (selected) ids + entry.id else ids - entry.id
        save(next)
        onMarkChange(entry, mark, selected)
        return next
    }
}
