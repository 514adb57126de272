package ru.bribevia.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf

/**
 * Отправка формы [SuggestDialog] через [sendSuggestion] (фото читает [readPhoto]: JPEG, PNG или
 * WebP до 10 МБ). Возвращает null, если предложение принято, иначе текст ошибки для формы.
 * Фото без согласия на публикацию не отправляется.
 */
internal suspend fun OnlineController.submitSuggestion(
    context: Context,
    region: Entry,
    locality: String,
    name: String,
    description: String,
    location: String,
    photo: Uri?,
    anonymous: Boolean,
    photoConsent: Boolean,
): String? {
    if (photo != null && !photoConsent) return "Подтвердите, что фото ваше и его можно использовать."
    val done = mutableStateOf(false)
    val error = mutableStateOf<String?>(null)
    sendSuggestion(
        this, context, mutableStateOf(photo), mutableStateOf(name), mutableStateOf<Entry?>(region),
        mutableStateOf(locality), mutableStateOf(location), mutableStateOf(description),
        mutableStateOf(photoConsent), mutableStateOf(!anonymous), done, error, mutableStateOf(true),
    )
    return if (done.value) null else error.value ?: "Не удалось отправить."
}
