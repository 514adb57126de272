/*
 * Runs ApiClient's request and upload calls against the stub server and against a local JDK HTTP
 * server, and checks the status, code and message of each ApiFailure they throw. The failure
 * helper turns a call that throws into its ApiFailure, and assertFailure compares all three fields
 * at once. The last test repoints the "bribevia.server" system property at the local server and
 * restores it to StubServer.origin afterwards, so the other tests still reach the stub.
 */
package ru.bribevia.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ApiClient against the server stand-in and, for answers it never gives, a JDK server. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val api = ApiClient()

    /**
     * Reads StubServer.origin once when the test class is constructed, before any request is made.
     */
    init {
        StubServer.origin
    }

    /**
     * Returns the ApiFailure the call throws; a call that returns normally reaches error("no
     * failure"), whose exception is not caught here, so the test fails.
     */
    private fun failure(call: suspend () -> Any): ApiFailure = runBlocking {
        try {
            call()
            error("no failure")
        } catch (e: ApiFailure) {
            e
        }
    }

    private fun assertFailure(status: Int, code: String, message: String, failure: ApiFailure) {
        assertEquals(listOf(status, code, message), listOf(failure.status, failure.code, failure.message))
    }

    @Test
    fun accountErrorsGetTheAppsTexts() {
        // The first registration must succeed so that the identical second one below can return
        // 409.
        val account = JSONObject().put("email", ServerJobs.unique("api") + "@example.ru").put("password", ServerJobs.PASSWORD).put("nickname", "Проверка")
        runBlocking { api.request("auth/register", body = account) }
        assertFailure(409, "EMAIL_ALREADY_REGISTERED", "Эта почта уже зарегистрирована. Выполните вход.", failure { api.request("auth/register", body = account) })
        // The account JSON is copied by re-parsing it, so changing the password does not alter the
        // original object.
        assertFailure(401, "INVALID_CREDENTIALS", "Неверная почта или пароль.", failure { api.request("auth/login", body = JSONObject(account.toString()).put("password", "не-тот-пароль")) })
    }

    /** The multipart body carries fields and photo bytes intact; a photo too large or not of its type is refused in the app's words. */
    @Test
    fun suggestionUploads() {
        val token = ServerJobs.otherTraveller(ServerJobs.unique("api"))
        val png = java.io.File("stubs/catalog/media/kazan016-1.png").readBytes()
        // The name holds quotes and a CRLF, so the round trip shows the multipart encoding keeps
        // the field intact.
        val fields = mapOf("name" to "Дом купца \"Иванова\"\r\nв две строки", "region_id" to "RU16", "photo_consent" to "1")
        val sent = runBlocking { api.upload("suggestions", token, fields, UploadFile("дом.png", "image/png", png)) }
        assertEquals(listOf(fields["name"], png.size), listOf(sent.getString("name"), sent.getInt("photo_bytes")))
        // Over 10 * 1024 * 1024 bytes in all; its first 64 bytes, sent as image/png, give the
        // invalid-photo case.
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte()) + ByteArray(10 * 1024 * 1024)
        assertFailure(413, "PHOTO_TOO_LARGE", "Фото больше 10 МБ.", failure { api.upload("suggestions", token, fields, UploadFile("big.jpg", "image/jpeg", jpeg)) })
        assertFailure(422, "INVALID_PHOTO", "Подойдёт фото JPEG, PNG или WebP.", failure { api.upload("suggestions", token, fields, UploadFile("fake.png", "image/png", jpeg.copyOf(64))) })
    }

    /** A body that is no JSON, an error without a code and a redirect (not followed) keep their HTTP status. */
    @Test
    fun answersTheStubNeverGives() {
        // Port 0 lets the system pick a free port, read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val answers = mapOf("/api/public/v1/html" to (503 to "<html>Bad gateway</html>"), "/api/public/v1/nocode" to (500 to """{"error":{}}"""), "/api/public/v1/moved" to (302 to ""))
        // getValue throws for any path not in the map; every response carries a Location header,
        // so the 302 case has a target it could follow.
        server.createContext("/") { exchange ->
            val (status, body) = answers.getValue(exchange.requestURI.path)
            exchange.responseHeaders.add("Location", "http://127.0.0.1:1/elsewhere")
            // A length of -1 sends no body, which is how the empty redirect answer is written.
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.toByteArray().size.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        System.setProperty("bribevia.server", "http://127.0.0.1:${server.address.port}")
        try {
            val unexpected = "Сервер вернул неожиданный ответ. Попробуйте позже."
            assertFailure(503, "INVALID_RESPONSE", unexpected, failure { api.request("html") })
            assertFailure(500, "", "Сервер временно недоступен (HTTP 500). Отметки сохранены.", failure { api.request("nocode", "t", JSONObject()) })
            assertFailure(302, "INVALID_RESPONSE", unexpected, failure { api.request("moved") })
        } finally {
            System.setProperty("bribevia.server", StubServer.origin)
            server.stop(0)
        }
    }
}
