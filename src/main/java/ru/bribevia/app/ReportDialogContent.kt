/*
 * Renders the body of a report dialog entirely from state owned by the caller. It reads sent,
 * selectedTopic, details, contact and error, and writes selectedTopic, details and contact back as
 * the user edits. Setting sent or error after a submission is left to the caller. The content
 * scrolls vertically with 8dp spacing between items.
 */
package ru.bribevia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A null entry means general feedback not tied to a card, so a generic prompt replaces the kind
 * and name line.
 */
@Composable
private fun reportDialogContent(
    entry: Entry?,
    topicKeys: List<String>,
    controller: OnlineController,
    sent: MutableState<Boolean>,
    selectedTopic: MutableState<String>,
    details: MutableState<String>,
    contact: MutableState<String>,
    error: MutableState<String?>,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Once the report is sent, only the confirmation is shown.
        if (sent.value) {
            Stamp("ПРИНЯТО", true)
            Text("Спасибо! Сообщение отправлено.", fontWeight = FontWeight.SemiBold)
            Text("Модераторы проверят и исправят карточку.", color = Oyr.ink6, fontSize = 13.sp)
        } else {
            if (entry != null) {
                // The when has no else branch, so adding a Kind constant stops compilation here
                // until it gets a label.
                val kindRu = when (entry.kind) {
                    Kind.PLACE -> "Место"
                    Kind.CITY -> "Город"
                    Kind.REGION -> "Регион"
                }
                Text("$kindRu: ${entry.name}", color = Oyr.ink6, fontSize = 13.sp)
            } else {
                Text(
                    "Расскажите, что работает не так. Про ошибку в карточке удобнее сообщать кнопкой внизу самой карточки.",
                    color = Oyr.ink6, fontSize = 13.sp,
                )
            }
            Text("Что не так", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // Rows follow the order of topicKeys, and selection is a string comparison, so if
            // selectedTopic holds a value outside the list, no button is checked.
            for (key in topicKeys) {
                val isSelected = selectedTopic.value == key
                // Keying remember on key keeps one lambda per topic across recompositions, and the
                // row and its RadioButton share it, so tapping either selects the topic.
                val select = remember(key) { { selectedTopic.value = key } }
                Row(
                    Modifier.fillMaxWidth().selectable(selected = isSelected, onClick = select),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = isSelected, onClick = select)
                    // getValue throws if a key in topicKeys is missing from reportTopics, so both
                    // must stay in step.
                    Text(reportTopics.getValue(key), fontSize = 14.sp)
                }
            }
            OutlinedTextField(
                value = details.value,
                onValueChange = { if (it.length <= 2000) details.value = it },
                label = { Text("Подробнее (необязательно)") },
                placeholder = { Text("По желанию добавьте детали — это поможет быстрее исправить") },
                modifier = Modifier.fillMaxWidth(),
                minLines = 4,
            )
            // Only signed-out users see the contact field, but contact keeps any earlier value
            // even while hidden.
            if (!controller.authenticated) {
                OutlinedTextField(
                    value = contact.value,
                    onValueChange = { if (it.length <= 254) contact.value = it },
                    label = { Text("Email или телефон для ответа (необязательно)") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
            }
            // The error line appears only while error holds a non-null message.
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            Text(
                "Сообщение увидят модераторы каталога. Спасибо, что помогаете сделать карточки точнее!",
                color = Oyr.ink6,
                fontSize = 12.sp,
            )
        }
    }
}
