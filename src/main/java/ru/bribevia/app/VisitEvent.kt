/*
 * Records whether one entry was marked visited and turns that into a JSON object whose event id is
 * a fresh random UUID.
 */
package ru.bribevia.app

import java.util.UUID

import org.json.JSONObject

data class VisitEvent(
    val id: String,
    val kind: String,
    val objectId: String,
    val visited: Boolean
) {
    fun json() = JSONObject()
        .put("event_id", id)
        .put("kind", kind)
        .put("object_id", objectId)
        .put("visited", visited)

    companion object {
        // Each call draws a new random id, so two events for the same entry and flag still differ;
        // kind is stored lowercased.
        fun create(entry: Entry, visited: Boolean) = VisitEvent(
            UUID.randomUUID().toString(),
            entry.kind.name.lowercase(),
            entry.id,
            visited
        )
    }
}
