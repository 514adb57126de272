package ru.bribevia.app

/**
 * Texts of the card by key. The app speaks Russian only, so every key gives its fallback, the text
 * written at the call: `Strings["source", "Источник"]` reads "Источник".
 */
object Strings {
    operator fun get(@Suppress("UNUSED_PARAMETER") key: String, fallback: String): String = fallback
}
