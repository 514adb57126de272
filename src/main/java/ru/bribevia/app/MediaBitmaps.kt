package ru.bribevia.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads entry pictures: each url is downloaded once into the cache dir (`media/`, file named by the
 * url's sha256) and decoded from there, off the main thread.
 */
object MediaBitmaps {
    suspend fun load(context: Context, url: String): Bitmap? = withContext(Dispatchers.IO) {
        val file = cacheFile(context, url)
        if (!file.isFile) download(url, file)
        // A file that does not decode is dropped, so the next call downloads it again.
        val bytes = file.readBytes()
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: run {
            file.delete()
            null
        }
    }

    private fun cacheFile(context: Context, url: String): File {
        val name = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(File(context.cacheDir, "media"), name)
    }

    private fun download(url: String, file: File) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.instanceFollowRedirects = true
            if (connection.responseCode !in 200..299) throw java.io.IOException("HTTP ${connection.responseCode}: $url")
            val bytes = connection.inputStream.use { it.readBytes() }
            file.parentFile?.mkdirs()
            // Written under another name first, so a broken download never stands as the cached file.
            val part = File(file.path + ".part")
            part.writeBytes(bytes)
            if (!part.renameTo(file)) part.delete()
        } finally {
            connection.disconnect()
        }
    }
}
