package ru.bribevia.app

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * One account's local store: its manual visits, the queue of visit events not yet confirmed by the
 * server, the catalog version they belong to, and the last statistics. Favourites and the wishlist
 * live in the same preferences under the keys MarkStore uses ("favorites", "wishlist").
 * version is the "classifier:places" version of the catalog in use.
 */
class SyncStore(val prefs: SharedPreferences, private val version: String) {
    fun visits(): Set<String> = prefs.getString(CONFIRMED, null)?.let { strings(JSONArray(it)) }.orEmpty()

    fun favorites(): Set<String> = prefs.getStringSet("favorites", emptySet())!!.toSet()

    fun queue(): List<VisitEvent> {
        val array = JSONArray(prefs.getString(QUEUE, "[]"))
        return List(array.length()) { index ->
            val item = array.getJSONObject(index)
            VisitEvent(item.getString("event_id"), item.getString("kind"), item.getString("object_id"), item.getBoolean("visited"))
        }
    }

    /** The store is initialized once the first import (download or keep local) was saved. */
    fun initialized(): Boolean = prefs.getBoolean(INITIALIZED, false)

    /** The catalog version the stored visits and queue belong to. */
    fun version(): String = prefs.getString(VERSION, null) ?: version

    /**
     * Replaces the visits with the given set and appends the events to the queue, in one commit.
     * A download save finishes the import: the store becomes initialized for this catalog version.
     * Non-null favorites replace the favourites set.
     */
    fun save(visits: Set<String>, events: List<VisitEvent>, download: Boolean = false, favorites: Set<String>? = null) {
        val editor = prefs.edit()
            .putString(CONFIRMED, JSONArray(visits.toList()).toString())
            .putString(QUEUE, JSONArray((queue() + events).map { it.json() }).toString())
        if (download) editor.putString(VERSION, version).putBoolean(INITIALIZED, true)
        favorites?.let { editor.putStringSet("favorites", it) }
        check(editor.commit()) { "Не удалось сохранить отметки." }
    }

    /** Drops the events the server confirmed from the queue. */
    fun acknowledge(ids: Set<String>) {
        check(prefs.edit().putString(QUEUE, JSONArray(queue().filterNot { it.id in ids }.map { it.json() }).toString()).commit()) { "Не удалось сохранить очередь." }
    }

    /**
     * After a catalog change, keeps only the visits and queued events whose ids the new catalog
     * still holds, and moves the store to the current catalog version.
     */
    fun adaptCatalog(catalog: Catalog) {
        if (version() == version) return
        val ids = catalog.all.map { it.id }.toSet()
        check(
            prefs.edit()
                .putString(CONFIRMED, JSONArray(visits().filter { it in ids }).toString())
                .putString(QUEUE, JSONArray(queue().filter { it.objectId in ids }.map { it.json() }).toString())
                .putString(VERSION, version)
                .commit()
        ) { "Не удалось сохранить отметки." }
    }

    fun statistics(): JSONObject? = prefs.getString(STATISTICS, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun saveStatistics(statistics: JSONObject) {
        prefs.edit().putString(STATISTICS, statistics.toString()).apply()
    }

    companion object {
        /** The manual visits as a JSON array of ids. */
        const val CONFIRMED = "confirmed_visits"
        const val VERSION = "catalog_version"
        const val INITIALIZED = "initialized"
        private const val QUEUE = "visit_queue"
        private const val STATISTICS = "statistics"
    }
}
