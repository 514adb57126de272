/*
 * Keeps favorite and wishlist ids in SharedPreferences and appends each change as an event to a
 * JSON queue, so local marks apply at once. migrate queues the already stored ids once. accept
 * drops the confirmed events, adopts the server's lists and replays the events still pending on
 * top.
 */
package ru.bribevia.app

import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class MarkStore(private val prefs: SharedPreferences, private val catalog: Catalog) {
    /**
     * Copies the set, since the one from getStringSet must not be modified; any mark but favorite
     * uses the wishlist key.
     */
    fun ids(mark: String): Set<String> = prefs.getStringSet(key(mark), emptySet())!!.toSet()
    private fun key(mark: String) = if (mark == "favorite") "favorites" else "wishlist"

    fun queue(): List<JSONObject> {
        val array = JSONArray(prefs.getString("mark_queue", "[]"))
        return List(array.length()) { array.getJSONObject(it) }
    }

    fun change(entry: Entry, mark: String, selected: Boolean) {
        require(mark in listOf("favorite", "wishlist"))
        val values = ids(mark)
        val next = if (selected) {
            values + entry.id
        } else {
            values - entry.id
        }
        // The visited field carries selected, so each event records an add or a removal.
        val event = JSONObject().put("event_id", UUID.randomUUID().toString()).put("kind", entry.kind.name.lowercase()).put("object_id", entry.id).put("mark", mark).put("visited", selected)
        // Set and queue change in one commit; a failed write throws IllegalStateException.
        check(prefs.edit().putStringSet(key(mark), next).putString("mark_queue", JSONArray(queue() + event).toString()).commit()) { "Не удалось сохранить отметку." }
    }

    fun migrate() {
        if (prefs.getBoolean("marks_migrated", false)) return
        for (mark in listOf("favorite", "wishlist")) {
            for (id in ids(mark)) {
                // Skips ids already queued for this mark, so a rerun before the flag is saved adds
                // no duplicates.
                if (queue().any { it.getString("mark") == mark && it.getString("object_id") == id }) continue
                val entry = catalog.all.firstOrNull { it.id == id } ?: continue
                change(entry, mark, true)
            }
        }
        check(prefs.edit().putBoolean("marks_migrated", true).commit())
    }

    fun accept(result: JSONObject, batch: List<JSONObject>) {
        val accepted = strings(result.getJSONArray("accepted_event_ids")) + strings(result.getJSONArray("duplicate_event_ids"))
        val sent = batch.map { it.getString("event_id") }.toSet()
        // Duplicates count as accepted; any unconfirmed sent event throws before writing, keeping
        // the queue.
        check(accepted.containsAll(sent)) { "Сервер подтвердил не все отметки. Очередь сохранена." }
        // Re-reads the queue, so events added after the batch stay pending: server favorites {a}
        // plus pending add b give {a, b}.
        val remaining = queue().filterNot { it.getString("event_id") in sent }
        val favorites = strings(result.getJSONArray("favorite_ids")).toMutableSet()
        val wishlist = strings(result.getJSONArray("wishlist_ids")).toMutableSet()
        for (event in remaining) {
            val values = if (event.getString("mark") == "favorite") favorites else wishlist
            val id = event.getString("object_id")
            if (event.getBoolean("visited")) values += id else values -= id
        }
        check(prefs.edit().putStringSet("favorites", favorites).putStringSet("wishlist", wishlist).putString("mark_queue", JSONArray(remaining).toString()).commit()) { "Не удалось сохранить ответ сервера." }
    }
}
