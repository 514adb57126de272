/*
 * Shows a modal dialog where the user reports an entry, or the app itself when no entry is given,
 * by choosing a topic and optionally adding details and a contact. Compose state holds the choice,
 * both texts, an in-flight flag, a success flag and an error message. Tapping Send launches a
 * coroutine that calls OnlineController.sendReport. On success the dialog switches to a thank-you
 * view with a Close button; on failure it shows an error below the fields. While a send is in
 * flight, dismissing or cancelling does nothing.
 */
package ru.bribevia.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun ReportDialog(entry: Entry?, online: OnlineController, onClose: () -> Unit) {
    // Without an entry the report is about the app itself; "info" only applies to places.
    val topics = if (entry == null) {
        listOf("app", "other")
    } else {
        // Keeps the key order of reportTopics, so the first key left after filtering becomes the
        // default selection.
        reportTopics.keys.filter { it != "app" && (it != "info" || entry.kind == Kind.PLACE) }
    }
    // Never empty: without an entry there are two topics, and with one "text", "photo", "location",
    // "missing" and "other" always remain.
    var topic by remember { mutableStateOf(topics.first()) }
    var details by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    // Set when Send is tapped and cleared when the coroutine ends; while it is set, Send is
    // disabled and close requests are ignored.
    var busy by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Reads busy when it is called, not when it is remembered, so it sees the current value.
    val close = remember(onClose) {
        { if (!busy) onClose() }
    }
    AlertDialog(
        onDismissRequest = close,
        containerColor = Oyr.paper,
        title = { Text("Пожаловаться", fontWeight = FontWeight.Bold, color = Oyr.ink) },
        text = {
            if (sent) Text("Спасибо! Жалоба принята и будет рассмотрена модерацией.", fontSize = 15.sp)
            else Column {
                Text("Выберите причину жалобы:", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                topics.forEach { code ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = topic == code, onClick = { topic = code })
                        // Falls back to the raw code when reportTopics has no label for it.
                        Text(reportTopics[code] ?: code, fontSize = 14.sp, modifier = Modifier.padding(start = 4.dp))
                    }
                }
                // Details become required when the topic is "other": Send stays disabled while
                // they are blank.
                OutlinedTextField(
                    value = details,
                    onValueChange = { details = it.take(1000) },
                    label = { Text("Подробности") },
                    minLines = 3,
                    singleLine = false,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                OutlinedTextField(
                    value = contact,
                    onValueChange = { contact = it.take(200) },
                    label = { Text("Контакт для ответа, если хотите") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                // Cleared at the start of every new send attempt, so an old message never stays
                // next to a retry.
                error?.let {
                    Text(it, color = Oyr.alert, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                }
            }
        },
        confirmButton = {
            if (sent) TextButton(onClick = onClose) { Text("Закрыть") }
            else Button(
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        // runCatching turns any exception from sendReport into a failure result,
                        // so the dialog shows the message below.
                        val result = runCatching { online.sendReport(entry, topic, details, contact) }
                        // Reset before the result is checked, so the controls come back after both
                        // success and failure.
                        busy = false
                        result.fold(
                            onSuccess = { sent = true },
                            onFailure = { error = "Не удалось отправить жалобу. Проверьте соединение и попробуйте позже." },
                        )
                    }
                },
                enabled = !busy && (topic != "other" || details.isNotBlank()),
            ) { Text("Отправить") }
        },
        dismissButton = { if (!sent) TextButton(onClick = { if (!busy) onClose() }) { Text("Отмена") } },
    )
}
