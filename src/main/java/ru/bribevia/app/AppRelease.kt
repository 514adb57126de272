/*
 * Holds one app release: numeric code, name, notes text and a url.
 */
package ru.bribevia.app

data class AppRelease(
    val code: Int,
    val name: String,
    val notes: String,
    val url: String
)
