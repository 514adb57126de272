/*
 * Unites server and local visit ids, then replays the queued events over them in order.
 */
package ru.bribevia.app

fun mergeDownloaded(
    catalog: Catalog,
    remote: Set<String>,
    local: Set<String>,
    pending: List<VisitEvent>
): Set<String> {
    var merged = remote + local
    pending.forEach { item ->
        val feature = catalog.all.firstOrNull { candidate ->
            candidate.id == item.objectId && candidate.kind.name.equals(item.kind, ignoreCase = true)
        }
        // A removal whose id and kind match a catalog entry goes through catalog.remove; otherwise
        // only that id is dropped.
        merged = if (item.visited) merged + item.objectId
            else feature?.let { catalog.remove(merged, it) } ?: merged - item.objectId
    }
    return merged
}
