/*
 * Builds a Russian-locale text label for a place's Yandex rating, with the count of ratings
 * appended when one is known.
 */
package ru.bribevia.app

import java.text.NumberFormat
import java.util.Locale

fun placeRatingLabel(info: EntryInfo): String? {
    // NaN, infinite or out-of-range ratings produce no label, while a negative count only drops
    // the count suffix.
    val rating = info.yandexRating?.takeIf { it.isFinite() && it in 0.0..5.0 } ?: return null
    val locale = Locale.forLanguageTag("ru-RU")
    val reviews =
        info.yandexRatingCount
            ?.takeIf { it >= 0L }
            ?.let { " · ${NumberFormat.getIntegerInstance(locale).format(it)} оценок" }
            .orEmpty()
    return "Яндекс ★ ${String.format(locale, "%.1f", rating)}$reviews"
}
