/*
 * Fetches a JSON update manifest from the server once, when the prompt enters composition, and
 * offers a newer build for download in a dialog. AppUpdatePrompt reads the response on the IO
 * dispatcher with a size cap and passes it to parseAppRelease. It stores the result in remembered
 * state, and a non-null release shows the dialog. Any failure while fetching or parsing leaves
 * that state null, so no dialog appears. The download button opens the APK link in a browser
 * through an ACTION_VIEW intent.
 */
package ru.bribevia.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException

/**
 * Returns null when the manifest's versionCode is not above the installed code, and throws when a
 * field is missing or fails validation; with installed 11200, versionCode 11200 gives null and
 * 11201 gives a release.
 */
fun parseAppRelease(
    json: JSONObject,
    installed: Int
): AppRelease? {
    // The schema is checked first, so an unknown schema throws before any version comparison.
    require(json.getInt("schemaVersion") == 1)
    val code = json.getInt("versionCode")
    if (code <= installed) return null
    val name = json.getString("versionName")
    val notes = json.getString("notes")
    val url = json.getString("apkUrl")
    // The name must be 1 to 80 characters long and the notes at most 20,000.
    require(name.length in 1..80 && notes.length <= 20_000)
    // Only a link matching this exact host, path and app-<version>-build-<number>.apk file name is
    // accepted; anything else throws.
    require(
        url.matches(
            Regex("https://app\\.example/api/public/updates/app-[0-9A-Za-z.+-]+-build-[0-9]+\\.apk")
        )
    )
    // The hash must be exactly 64 lowercase hex characters, so uppercase hex fails.
    require(json.getString("sha256").matches(Regex("[a-f0-9]{64}")))
    return AppRelease(code, name, notes, url)
}

@Composable
fun AppUpdatePrompt() {
    val context = LocalContext.current
    val release = remember { mutableStateOf<AppRelease?>(null) }
    val openFailed = remember { mutableStateOf(false) }
    // Keyed on Unit, so the fetch runs once per entry into composition and is cancelled if the
    // prompt leaves it.
    LaunchedEffect(Unit) {
        try {
            release.value = withContext(Dispatchers.IO) {
                // When the bribevia.server system property is set, it replaces the default base of
                // the manifest URL.
                val connection = URI(
                    System.getProperty("bribevia.server")?.let { "$it/api/public/updates/latest.json" } ?: "https://app.example/api/public/updates/latest.json"
                ).toURL().openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 8_000
                    connection.readTimeout = 10_000
                    // With redirects off, a 3xx response reaches the status check below and fails
                    // it.
                    connection.instanceFollowRedirects = false
                    connection.useCaches = false
                    connection.setRequestProperty("Cache-Control", "no-cache")
                    // Any status other than 200 throws, and the outer catch swallows it.
                    check(connection.responseCode == 200)
                    val body = connection.inputStream.bufferedReader().use { reader ->
                        val buffer = CharArray(4_096)
                        val text = StringBuilder()
                        do {
                            val count = reader.read(buffer)
                            if (count >= 0) {
                                // Reading throws once the body would exceed 65,536 characters; for
                                // example, 65,000 already read plus a 4,096-character chunk fails.
                                check(text.length + count <= 65_536)
                                text.appendRange(buffer, 0, count)
                            }
                        } while (count >= 0)
                        text.toString()
                    }
                    // 11200 is the version code of the installed build
                    parseAppRelease(JSONObject(body), 11200)
                } finally {
                    // Runs after both success and failure, so the connection is always released.
                    connection.disconnect()
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine can stop; other errors are ignored and
            // leave release null.
            if (e is CancellationException) throw e
        }
    }
    // The dialog is shown only while release holds a value; dismissing it or pressing either
    // button sets it to null, which hides it.
    release.value?.let { update ->
        AlertDialog(
            onDismissRequest = { release.value = null },
            title = { Text("Доступна версия ${update.name}") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(
                        "Сборка ${update.code}\n\n${update.notes}\n\n" +
                            "APK откроется для скачивания в браузере. После загрузки откройте файл и подтвердите " +
                            "обновление Android. Обычно удалять установленное приложение не нужно — отметки " +
                            "сохранятся. Если Android сообщит, что приложение не установлено из-за конфликта, " +
                            "следуйте инструкции в описании версии."
                    )
                    if (openFailed.value) {
                        Text(
                            "Не удалось открыть браузер. Повторите попытку.",
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        try {
                            // Release is cleared only after startActivity returns, so a failure
                            // keeps the dialog open and shows the error text.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.url)))
                            release.value = null
                        } catch (e: Exception) {
                            openFailed.value = true
                        }
                    }
                ) { Text("Скачать APK") }
            },
            dismissButton = {
                TextButton(onClick = { release.value = null }) { Text("Позже") }
            }
        )
    }
}
