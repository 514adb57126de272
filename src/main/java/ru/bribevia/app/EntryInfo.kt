/*
 * Holds descriptive metadata for one entry: its source, photos, population, Yandex rating and
 * review figures, area, UTC offset, season, tier and author or user flags. Every field has a
 * default, so callers can set only what they know.
 */
package ru.bribevia.app

/**
 * Missing text defaults to empty strings and unknown numbers to null. `photos` defaults to null,
 * whereas `facts` defaults to an empty list, so the two need different absence checks.
 */
data class EntryInfo(
    val sourceUrl: String = "",
    val sourceName: String = "",
    val photoUrl: String = "",
    val photoCaption: String = "",
    val population: Long? = null,
    val populationDate: String = "",
    val populationSourceUrl: String = "",
    val facts: List<String> = emptyList(),
    val yandexReviewsUrl: String = "",
    val yandexRating: Double? = null,
    val yandexRatingCount: Long? = null,
    val yandexReviewCount: Long? = null,
    val yandexCheckedAt: String = "",
    val yandexNote: String = "",
    val photos: List<EntryPhotoInfo>? = null,
    val areaKm2: Double? = null,
    val utcOffset: String = "",
    val founded: String = "",
    val populationYear: Int? = null,
    val populationSource: String = "",
    val season: String = "",
    val duration: String = "",
    val entryMode: String = "",
    val tier: Int = 0,
    val authorChoice: Boolean = false,
    val userSuggested: Boolean = false,
    val suggestedBy: String = "",
    val authorNote: String = ""
)
