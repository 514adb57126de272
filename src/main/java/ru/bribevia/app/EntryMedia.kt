/*
 * Picks the image of a given type for an entry from the bundled media.json index. The index is
 * read once and then cached. For photos, the entry's own URL is used instead when the bundled
 * image was made for a different photo URL.
 */
package ru.bribevia.app

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONObject

object EntryMedia {
    private var entries: JSONObject? = null

    @Synchronized
    fun image(context: Context, entry: Entry, type: String): MediaImage? {
        if (entries == null) {
            // A missing or malformed asset caches an empty object, so the read is not retried and
            // later lookups find no record.
            entries = runCatching {
                BufferedReader(InputStreamReader(context.assets.open("media.json"), Charsets.UTF_8), 8192).use { JSONObject(it.readText()).getJSONObject("entries") }
            }.getOrElse { JSONObject() }
        }
        val record = entries?.optJSONObject("${entry.kind}:${entry.id}")
        val item = record?.optJSONObject(type)
        if (type == "photo") {
            // The bundled photo only applies while it was made for the entry's current photo URL.
            val article = record?.optString("sourcePhotoUrl")
            if (article != entry.info.photoUrl) {
                // With no record, article is null and never equals the URL, so this check still
                // runs: an https URL ending in .JPG with a query string passes, while plain http
                // or .gif gives null.
                if (!entry.info.photoUrl.startsWith("https://") || !Regex("(?i)\\.(jpg|jpeg|png|webp)(\\?.*)?$").containsMatchIn(entry.info.photoUrl)) return null
                return MediaImage(entry.info.photoUrl, entry.info.sourceUrl, entry.info.photoCaption)
            }
        }
        return item?.let { MediaImage(it.optString("url"), it.optString("source"), it.optString("credit")) }
    }
}
