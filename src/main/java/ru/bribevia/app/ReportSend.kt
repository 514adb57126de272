/*
 * Sends a complaint about an entry through the online controller, using the dialog fields' current
 * values. It reports the result back through the dialog's mutable states: done on success, or a
 * user-facing message in error on failure.
 */
package ru.bribevia.app

import androidx.compose.runtime.MutableState
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Отправка жалобы на объект. Результат пишется в состояние диалога,
 * флаг отправки снимается в любом случае.
 */
internal suspend fun sendReport(
    online: OnlineController,
    entry: Entry,
    topic: MutableState<String>,
    text: MutableState<String>,
    contact: MutableState<String>,
    done: MutableState<Boolean>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    try {
        online.sendReport(entry, topic.value, text.value, contact.value)
        done.value = true
    } catch (e: Exception) {
        // Rethrown so coroutine cancellation propagates instead of showing up as a send error.
        if (e is CancellationException) throw e
        // Network failures get a fixed retry message; other exceptions show their own message or a
        // generic fallback.
        val println = when (e) {
            is IOException -> "Нет связи с сервером. Попробуйте позже."
            else -> e.message ?: "Не удалось отправить."
        }
        error.value = println
    } finally {
        sending.value = false
    }
}
