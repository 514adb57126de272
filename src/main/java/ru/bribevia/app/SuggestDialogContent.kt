/*
 * Renders the body of a dialog for suggesting a place, showing either a thank-you view or an input
 * form depending on submitted. All state lives in MutableState holders passed in by the caller,
 * and the controls here only read and write them. Nothing in this function checks or sends the
 * entered data, and it never sets submitted to true or fills errorMessage; both come from outside.
 * Address and photo picking happen elsewhere: one button only sets addressPickerOpen, and the
 * other launches photoLauncher. Here photoUri is only read and cleared, and it decides whether the
 * photo ownership checkbox appears.
 */
package ru.bribevia.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each parameter is a MutableState so a control can both show and change the caller's value, and a
 * change made elsewhere, such as a new errorMessage, redraws this content.
 */
@Composable
fun suggestDialogContent(
    submitted: MutableState<Boolean>,
    dismissed: MutableState<Boolean>,
    placeName: MutableState<String>,
    addressPickerOpen: MutableState<Boolean>,
    addressPicked: MutableState<String?>,
    description: MutableState<String>,
    website: MutableState<String>,
    comment: MutableState<String>,
    photoLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    photoUri: MutableState<Uri?>,
    photoOwnerConfirmed: MutableState<Boolean>,
    showNickname: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
) {
    // Vertical scrolling keeps every field reachable when the form, including the three-line
    // comment box, is taller than the dialog.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // While submitted is true the whole form is replaced, but the holders keep the entered
        // values.
        if (submitted.value) {
            Stamp("НА МОДЕРАЦИИ", done = true)
            Text("Спасибо! Предложение отправлено.", fontWeight = FontWeight.SemiBold)
            Text("Модераторы проверят место и заполнят карточку. Статус — в разделе «Мои предложения».",
                color = Oyr.ink6, fontSize = 13.sp)
            // Clears submitted and dismissed, so the form shows again; its fields are left unchanged
            // here.
            TextButton(onClick = {
                submitted.value = false
                dismissed.value = false
            }) { Text("Предложить новое") }
        } else {
            Text(
                "Модераторы проверят место, добавят его в каталог и сами заполнят карточку. В карточке будет пометка «место предложил путешественник».",
                color = Oyr.ink6, fontSize = 13.sp,
            )
            // This button only sets dismissed to true. Zero content padding lines its text up with
            // the fields below.
            TextButton(
                onClick = { dismissed.value = true },
                contentPadding = PaddingValues(0.dp),
            ) { Text("Сменить категорию") }

            OutlinedTextField(
                value = placeName.value,
                onValueChange = { placeName.value = it },
                label = { Text("Название места *") },
                placeholder = { Text("напр. Кафе «Ёлка», Якутск") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            OutlinedButton(
                onClick = { addressPickerOpen.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // A non-null addressPicked is shown after a pin, so "Якутск" becomes "📍 Якутск". A
                // null value shows the prompt for the required address.
                Text(addressPicked.value?.let { "📍 $it" } ?: "+ Указать адрес *")
            }

            OutlinedTextField(
                value = description.value,
                onValueChange = { description.value = it },
                label = { Text("Краткое описание") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            OutlinedTextField(
                value = website.value,
                onValueChange = { website.value = it },
                label = { Text("Сайт или соцсеть (необязательно)") },
                placeholder = { Text("напр. vk.com/club123 или instagram.com/place") },
                modifier = Modifier.fillMaxWidth(),
            )

            OutlinedTextField(
                value = comment.value,
                onValueChange = { comment.value = it },
                label = { Text("Комментарий для модератора (необязательно)") },
                modifier = Modifier.fillMaxWidth(),
                minLines = 3,
            )

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = { photoLauncher.launch(arrayOf("image/*")) }) {
                    Text(if (photoUri.value == null) "📷 Прикрепить фото" else "✓ Фото прикреплено")
                }
                if (photoUri.value != null) {
                    // Clearing photoUri also hides the ownership checkbox, but photoOwnerConfirmed
                    // keeps its value, so the box shows its old state if a photo is attached
                    // again.
                    TextButton(onClick = { photoUri.value = null }) { Text("убрать") }
                }
            }
            Text("Необязательно. JPEG, PNG или WebP до 10 МБ.",
                color = Oyr.ink6, fontSize = 12.sp)

            if (photoUri.value != null) {
                // Making the whole row clickable lets a tap on the label toggle the box. The
                // checkbox's own handler sets the value it receives directly.
                Row(
                    modifier = Modifier.clickable { photoOwnerConfirmed.value = !photoOwnerConfirmed.value },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = photoOwnerConfirmed.value,
                        onCheckedChange = { photoOwnerConfirmed.value = it },
                    )
                    Text(
                        "Фото снял я и разрешаю использовать его в проекте с указанием моего ника",
                        fontSize = 13.sp,
                    )
                }
            }

            // Same toggle pattern as above, but this row is shown whether or not a photo is
            // attached.
            Row(
                modifier = Modifier.clickable { showNickname.value = !showNickname.value },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = showNickname.value,
                    onCheckedChange = { showNickname.value = it },
                )
                Text("Показывать мой ник в карточке места", fontSize = 13.sp)
            }

            // The error line appears at the bottom of the form only while errorMessage is
            // non-null. The thank-you view never shows it.
            errorMessage.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
        }
    }
}
