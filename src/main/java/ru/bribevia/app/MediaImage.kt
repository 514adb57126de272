package ru.bribevia.app

/**
 * One picture of an entry: the image file's url, the page it comes from and the credit line shown
 * under it. Blank source and credit mean there is none.
 */
data class MediaImage(
    val url: String,
    val source: String = "",
    val credit: String = "",
)
