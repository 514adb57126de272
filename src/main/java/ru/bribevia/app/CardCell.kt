/*
 * Pairs a label and value with an optional note and optional linked Entry.
 */
package ru.bribevia.app

data class CardCell(
    val label: String,
    val value: String,
    val note: String = "",
    val entry: Entry? = null,
)
