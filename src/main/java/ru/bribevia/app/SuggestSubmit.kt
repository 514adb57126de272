package ru.bribevia.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Сборка и отправка предложения. Фото читается на `Dispatchers.IO`,
 * результат пишется в состояние диалога, флаг отправки снимается в любом случае.
 */
internal suspend fun sendSuggestion(
    online: OnlineController,
    context: Context,
    photo: MutableState<Uri?>,
    name: MutableState<String>,
    region: MutableState<Entry?>,
    locality: MutableState<String>,
    location: MutableState<String>,
    description: MutableState<String>,
    photoConsent: MutableState<Boolean>,
    showNick: MutableState<Boolean>,
    done: MutableState<Boolean>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    try {
        val uri = photo.value
        // Фото читаем, только если оно выбрано.
        val upload = if (uri == null) null else withContext(Dispatchers.IO) { readPhoto(context, uri) }
        // A missing region throws here, after the photo was already read; the catch below turns
        // that into an error message.
        val picked = region.value!!
        val fields = mapOf(
            "name" to name.value.trim(),
            "region_id" to picked.id,
            "locality" to locality.value.trim(),
            "location" to location.value.trim(),
            "description" to description.value.trim(),
            // Согласие имеет смысл только рядом с фото.
            "photo_consent" to if (upload != null && photoConsent.value) "1" else "0",
            "show_nickname" to if (showNick.value) "1" else "0",
        )
        online.sendSuggestion(fields, upload)
        done.value = true
    } catch (e: Exception) {
        // Cancellation is rethrown so it stops the coroutine instead of showing as a send error.
        if (e is CancellationException) throw e
        // PhotoProblem is matched before IOException, so it keeps its own message even if it
        // subclasses IOException.
        val println = when (e) {
            // PhotoProblem несёт готовое сообщение — показываем его как есть.
            is PhotoProblem -> e.message
            is IOException -> "Нет связи с сервером. Попробуйте позже."
            else -> e.message ?: "Не удалось отправить."
        }
        error.value = println
    } finally {
        // Cleared on success, error and cancellation alike.
        sending.value = false
    }
}
