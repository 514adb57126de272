package ru.bribevia.app

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

/**
 * Сборка картинки паспорта для «Поделиться». Ник подписывается, только если
 * отмечена галочка, иначе — «Путешественник».
 */
internal suspend fun sharePassportBitmap(
    data: AppData,
    visited: Set<String>,
    nickname: String,
    showNick: MutableState<Boolean>,
): Bitmap {
    // When ticked, nickname goes through as is; the placeholder applies only when
    // unticked.
    val shown = if (showNick.value) nickname else "Путешественник"
    return passportBitmap(data, visited, shown)
}
