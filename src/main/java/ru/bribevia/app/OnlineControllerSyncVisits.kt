/*
 * Pushes queued visit events to visits/sync in batches of 200 until the queue drains or the
 * signed-in user changes. It then downloads the server's manual ids, replays any still-queued
 * local events over them and saves the result. Next it migrates and syncs marks in batches until
 * none are pending. A catalog version mismatch or an unconfirmed batch aborts the run. Any failure
 * clears busy and skips the ratings refresh.
 */
package ru.bribevia.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * account is the store captured at launch, session its token and id the user it belongs to.
 */
internal suspend fun OnlineController.syncVisits(
    account: SyncStore,
    session: String,
    id: String,
    refreshRatingsAfter: Boolean
) {
    try {
        account.adaptCatalog(data.catalog)
        var queue = account.queue().take(200)
        var result = api.request(
            "visits/sync",
            session,
            JSONObject()
                .put("catalog_version", account.version())
                .put("include_statistics", false)
                .put("changes", JSONArray(queue.map { it.json() }))
        )
        while (true) {
            // Ids the server accepted or already had
            val status = LinkedHashSet<String>()
            listOf("accepted_event_ids", "duplicate_event_ids").forEach { key ->
                val ids = result.getJSONArray(key)
                for (index in 0 until ids.length()) {
                    status.add(ids.getString(index))
                }
            }
            // If any sent id is missing from both lists, the run stops before acknowledge, so the
            // whole batch stays queued.
            if (!status.containsAll(queue.map { it.id })) {
                throw IllegalStateException("Сервер подтвердил не все изменения. Очередь сохранена.")
            }
            // The intersection limits acknowledgement to ids in this batch; extra ids from the
            // server are ignored.
            account.acknowledge(status.intersect(queue.map { item -> item.id }.toSet()))
            revision += 1
            queue = account.queue().take(200)
            // Pushing stops if another user signed in meanwhile.
            if (queue.isEmpty() || userId != id) break
            result = api.request(
                "visits/sync",
                session,
                JSONObject()
                    .put("catalog_version", account.version())
                    .put("include_statistics", false)
                    .put("changes", JSONArray(queue.map { it.json() }))
            )
        }
        val downloaded = api.request("visits", session)
        if (downloaded.getString("catalog_version") != version) {
            throw IllegalStateException("Каталог изменился. Повторите синхронизацию.")
        }
        var merged = strings(downloaded.getJSONArray("manual_ids"))
        // Example: server ids {a,b}, plus queued "visited c" and "not visited b" (b in the
        // catalog) give remove({a,b,c}, b). An id missing from the catalog is simply dropped.
        account.queue().forEach { item ->
            val feature = data.catalog.all
                .firstOrNull { candidate -> candidate.id == item.objectId }
            merged = if (item.visited) {
                merged + item.objectId
            } else if (feature != null) {
                data.catalog.remove(merged, feature)
            } else {
                merged - item.objectId
            }
        }
        // An empty event list keeps the merged set from being queued again.
        account.save(merged, emptyList())
        profileRevision += 1
        val marks = MarkStore(account.prefs, data.catalog)
        marks.migrate()
        // Runs at least once, even with an empty batch.
        do {
            val marksPending = marks.queue().take(200)
            val marksResponse = api.request(
                "marks/sync",
                session,
                JSONObject()
                    .put("catalog_version", version)
                    .put("changes", JSONArray(marksPending))
            )
            if (marksResponse.getString("catalog_version") != version) {
                throw IllegalStateException("Каталог изменился. Повторите синхронизацию.")
            }
            marks.accept(marksResponse, marksPending)
            revision += 1
            profileRevision += 1
        } while (marks.queue().isNotEmpty())
        message = "Посещения, любимые и планы синхронизированы"
    } catch (error: Exception) {
        // Any 401 clears the session here, whatever its error code.
        if (error is ApiFailure && error.status == 401) {
            token = null
            authenticated = false
            vault.write(null)
        }
        failed(error)
        // The return skips the ratings refresh, but finally still clears busy.
        return
    } finally {
        busy = false
    }
    // busy is already cleared here, so refreshRatings can pass its guard.
    if (refreshRatingsAfter && syncEnabled && authenticated) refreshRatings()
}
