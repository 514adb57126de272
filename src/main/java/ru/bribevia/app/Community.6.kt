package ru.bribevia.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Report dialog: sends a free-text overload report tied to the selected map area or, without one,
 * as a global report, then shows which aggregate it joined.
 */
@Composable private fun ReportDialog(onDismiss: () -> Unit, controller: OnlineController) {
    val scope = rememberCoroutineScope()
    var reportText by remember { mutableStateOf("") }
    var isSending by remember { mutableStateOf(false) }
    var isDone by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    // Shown only after a successful send; it is overwritten there by the server's answer.
    var resultState by remember { mutableStateOf("глобально") }
    var resultFlag by remember { mutableStateOf(false) }
    // Место отчёта — выбранная область на карте; без неё отчёт отправляется «глобально».
    val entry = controller.reportContext

    // Dismissal is ignored while sending because leaving composition cancels the scope and would
    // abort the request.
    AlertDialog(
        onDismissRequest = { if (!isSending) onDismiss() },
        title = { Text(if (isDone) "Спасибо" else "Отметить перегруз") },
        text = {
            Column {
                if (isDone) {
                    Text("Ваш отчёт принят. Он попал в агрегат по $resultState" + if (resultFlag) " — помечена «высокая доля перегруза»." else ".")
                } else {
                    Text(
                        text = "Анонимно: конкретные паспортные данные не нужны. Достаточно указать:\n" +
                            "- когда именно (время/диапазон оба увеличивают вес);\n" +
                            when {
                                // Precedence is selected area, then report region, then the
                                // controller's region, then a prompt to name the place in the
                                // text.
                                entry != null -> "- место — привязка выставлена по службам, обслуживающим выбранную область;\n"
                                controller.reportRegion != null -> "- регион — ${controller.reportRegion}. Это уточняет точку на карте; она поставится в центр выбранной области.\n"
                                !controller.region.isNullOrBlank() -> "- место — службы, доступные в вашем регионе (${controller.region}).\n"
                                else -> "- место — укажите в свободном тексте (ратуша/окраина), чтобы точка не стояла в центре страны.\n"
                            } +
                            "- что пошло не так или что ещё надо сбросить.",
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = reportText,
                        onValueChange = { reportText = it },
                        minLines = 3,
                        label = { Text("Например: M10-M11 медленно, зависло уже 3 дня, проверял сегодня в 19:40") },
                    )
                    if (errorText != null) {
                        Text(errorText!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = {
            if (isDone) {
                TextButton(onClick = onDismiss) { Text("Готово") }
            } else {
                // Enabled only when the trimmed text has at least 5 characters, so "  ab  " (2)
                // cannot be sent.
                Button(
                    onClick = {
                        isSending = true
                        errorText = null
                        scope.launch {
                            try {
                                // The global path runs when entry is null, and also if
                                // submitReport yields null.
                                val result = entry?.let { controller.submitReport(it, reportText) }
                                    ?: controller.service.submitGlobalReport(
                                        apiBase = controller.settings.apiBase,
                                        text = reportText.trim(),
                                        corridor = controller.trip.route?.name,
                                        appVersion = controller.appVersion,
                                    )
                                // first is the aggregate name shown to the user; second marks a
                                // high overload share.
                                resultState = result.first
                                resultFlag = result.second
                                isDone = true
                            } catch (error: Exception) {
                                // Keeps the dialog open with the error so the user can retry; a
                                // null message falls back to generic text.
                                errorText = error.message ?: "Не удалось отправить отчёт."
                            } finally {
                                // Re-enables the buttons after a failure too.
                                isSending = false
                            }
                        }
                    },
                    enabled = !isSending && reportText.trim().length >= 5,
                ) { Text(if (isSending) "Отправка…" else "Отправить") }
            }
        },
        dismissButton = {
            if (!isDone) TextButton(onClick = onDismiss, enabled = !isSending) { Text("Отмена") }
        },
    )
}
