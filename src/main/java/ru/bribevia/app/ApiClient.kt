/*
 * Sends JSON and multipart requests to a REST API on the IO dispatcher and turns each reply into a
 * JSONObject or an ApiFailure. Both request and upload build the URL from the bribevia.server
 * system property plus /api/public/v1/, falling back to a built-in base, then set headers and
 * body. They then hand the connection to read, which checks the status, parses the body and
 * returns its data object. The connection is disconnected in finally whether read returns or
 * throws.
 */
package ru.bribevia.app

import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ApiClient : TravelApi {
    /**
     * A null body makes a GET with no payload, and any body switches to POST and sends its JSON
     * text; the token, when present, goes out as a Bearer header.
     */
    override suspend fun request(path: String, token: String?, body: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
        val connection = (URI((System.getProperty("bribevia.server")?.let { "$it/api/public/v1/" } ?: "https://tripnotes.example/api/public/v1/") + path).toURL().openConnection() as HttpURLConnection)
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            // Redirects are not followed, so a 3xx reply reaches read as a non-2xx status.
            connection.instanceFollowRedirects = false
            connection.requestMethod = if (body == null) "GET" else "POST"
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            read(connection)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Posts a multipart/form-data body with one part per field, then an optional photo part, then
     * the closing boundary; the read timeout is 60 s here versus 20 s in request.
     */
    override suspend fun upload(path: String, token: String, fields: Map<String, String>, file: UploadFile?): JSONObject = withContext(Dispatchers.IO) {
        // A random UUID makes it unlikely that the boundary string occurs inside field values or
        // file bytes.
        val boundary = "oyr-" + UUID.randomUUID()
        val connection = (URI((System.getProperty("bribevia.server")?.let { "$it/api/public/v1/" } ?: "https://tripnotes.example/api/public/v1/") + path).toURL().openConnection() as HttpURLConnection)
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 60_000
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // Each part is the dashed boundary line, its headers, a blank line and the content,
            // all with CRLF endings; the file part adds its own CRLF after the raw bytes.
            connection.outputStream.buffered().use {
                fields.forEach { (name, value) ->
                    it.writeLine("--$boundary")
                    it.writeLine("""Content-Disposition: form-data; name="${name.clean()}"""")
                    it.writeLine("")
                    it.writeLine(value)
                }
                file?.let { upload ->
                    it.writeLine("--$boundary")
                    it.writeLine("""Content-Disposition: form-data; name="photo"; filename="${upload.name.clean()}"""")
                    it.writeLine("Content-Type: ${upload.mime.clean()}")
                    it.writeLine("")
                    it.write(upload.bytes)
                    it.writeLine("")
                }
                // The trailing -- marks the final boundary, and closing the buffered stream
                // flushes it before the response is read.
                it.writeLine("--$boundary--")
            }
            read(connection)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Strips quotes, CR and LF so a value can neither end a quoted header value nor start a new
     * header line; for example a"b followed by CRLF becomes ab.
     */
    private fun String.clean(): String = replace("\"", "").replace("\r", "").replace("\n", "")
    private fun BufferedOutputStream.writeLine(value: String) = write((value + "\r\n").toByteArray())
    /**
     * Takes the body from inputStream on 2xx and from errorStream otherwise, and a null stream
     * yields empty text.
     */
    private fun read(connection: HttpURLConnection): JSONObject {
        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { reader ->
            val builder = StringBuilder()
            val buffer = CharArray(8192)
            while (true) {
                val count = reader.read(buffer)
                if (count < 0) break
                // Throws IllegalStateException once the accumulated text would exceed 16,000,000
                // chars.
                check(builder.length + count <= 16_000_000) { "Ответ сервера слишком большой" }
                builder.appendRange(buffer, 0, count)
            }
            builder.toString()
        }.orEmpty()
        // Any text that is not a JSON object, including empty text, becomes an ApiFailure with
        // code INVALID_RESPONSE and the HTTP status.
        val body = try {
            JSONObject(text)
        } catch (e: Exception) {
            throw ApiFailure(code, "INVALID_RESPONSE", "Сервер вернул неожиданный ответ. Попробуйте позже.")
        }
        if (code !in 200..299) {
            // The API code comes from error.code, and a missing error object gives an empty code,
            // which falls to the generic message naming the status, for example HTTP 503.
            val apiCode = body.optJSONObject("error")?.optString("code").orEmpty()
            throw ApiFailure(code, apiCode, when (apiCode) {
                "INVALID_CREDENTIALS" -> "Неверная почта или пароль."
                "EMAIL_ALREADY_REGISTERED" -> "Эта почта уже зарегистрирована. Выполните вход."
                "INVALID_EMAIL" -> "Проверьте адрес почты."
                "INVALID_PASSWORD" -> "Пароль: от 8 до 72 байт UTF-8."
                "INVALID_NAME" -> "Укажите название места."
                "INVALID_REGION_ID" -> "Выберите регион."
                "INVALID_MESSAGE" -> "Опишите ошибку: от 5 до 2000 символов."
                "INVALID_PHOTO" -> "Подойдёт фото JPEG, PNG или WebP."
                "PHOTO_TOO_LARGE" -> "Фото больше 10 МБ."
                "PHOTO_CONSENT_REQUIRED" -> "Подтвердите, что фото ваше и его можно использовать."
                "INVALID_NICKNAME" -> "Ник: от 2 до 80 символов."
                "UNAUTHORIZED" -> "Сессия истекла. Войдите в аккаунт снова."
                "EVENT_CONFLICT" -> "Сервер не принял изменения. Очередь сохранена; обратитесь к разработчику."
                "INVALID_CHANGE" -> "Сервер не принял изменения. Очередь сохранена; обратитесь к разработчику."
                "CATALOG_VERSION_MISMATCH" -> "Версии каталогов различаются. Перезапустите приложение для обновления каталога. Отметки сохранены."
                "RATE_LIMITED" -> "Слишком много попыток. Повторите через 15 минут."
                else -> "Сервер временно недоступен (HTTP $code). Отметки сохранены."
            })
        }
        // On success the payload must sit under data, and getJSONObject throws JSONException if it
        // is absent or not an object.
        return body.getJSONObject("data")
    }
}
