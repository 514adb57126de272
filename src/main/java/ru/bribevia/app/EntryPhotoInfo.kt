/*
 * Photo details for an entry; only the URL is required.
 */
package ru.bribevia.app

data class EntryPhotoInfo(
    val url: String,
    val caption: String = "",
    val sourceUrl: String = "",
    val credit: String = "",
)
