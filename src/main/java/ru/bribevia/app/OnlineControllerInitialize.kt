/*
 * Sets up an account's local data after sign-in and can first fetch its visits from the server.
 * The cloud catalog version must match the local one before anything is written. Local, guest and
 * downloaded visits are merged, and newly added ids are saved as visit events. Guest favorites and
 * wishlist marks are copied in when the import_guest flag set by authenticate is on. The account's
 * prompt flags are then cleared and, on success, a sync may start.
 */
package ru.bribevia.app

import android.content.Context

internal suspend fun OnlineController.initialize(
    download: Boolean,
    account: SyncStore
) {
    try {
        val cloud = if (download) {
            // requireNotNull throws when there is no token, and that error goes to failed.
            api.request("visits", token = requireNotNull(token))
        } else null
        // A version mismatch is thrown as an ApiFailure with code 409 before the account store is
        // changed.
        if (cloud != null && cloud.getString("catalog_version") != version)
            throw ApiFailure(409, "CATALOG_VERSION_MISMATCH", "Версии каталогов различаются. Метки на устройстве не изменены.")
        val manual = cloud?.getJSONArray("manual_ids")?.let { values -> (0 until values.length()).map { values.getString(it) }.toSet() }.orEmpty()
        val guestPrefs = context.getSharedPreferences("travel", Context.MODE_PRIVATE)
        val guestImport = account.prefs.getBoolean("import_guest", false)
        val guest = if (guestImport) guestPrefs.getStringSet("visited", emptySet()).orEmpty().toSet() else emptySet()
        val merged = account.visits() + guest
        // When downloading, mergeDownloaded gets the catalog, the server's manual ids, local plus
        // guest visits and the pending queue.
        val visits = if (download) mergeDownloaded(data.catalog, manual, merged, account.queue()) else merged
        // Ids that become new manual visit events
        val added = if (download) visits - manual else guest - account.visits()
        // distinctBy keeps one catalog entry per id, so each added id gives a single event.
        val events = data.catalog.all.distinctBy { it.id }.filter { it.id in added }.map { VisitEvent.create(it, visited = true) }
        val favorite = if (guestImport) account.favorites() + guestPrefs.getStringSet("favorites", emptySet()).orEmpty().toSet() else null
        account.save(visits, events, download = true, favorites = favorite)
        if (guestImport) for (preference in listOf("favorite", "wishlist")) {
            val ids = guestPrefs.getStringSet(if (preference == "favorite") "favorites" else "wishlist", emptySet()).orEmpty().toSet()
            data.catalog.all.filter { it.id in ids }.forEach { marks().change(it, preference, true) }
        }
        check(account.prefs.edit().putBoolean("download_prompt", false).putBoolean("import_guest", false).commit())
        initialImport = false

        profileRevision++
        revision++
    } catch (error: Exception) {
        failed(error)
    } finally {
        busy = false
    }
    // If an exception comes before initialImport is cleared, the flag keeps its old value, so this
    // sync runs only after a full run, or when the flag was already false, and only with sync
    // enabled.
    if (!initialImport && syncEnabled) syncVisits(true)
}
