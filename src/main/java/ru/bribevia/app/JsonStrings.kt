package ru.bribevia.app

import org.json.JSONArray

/**
 * The strings of a JSON array as a set; a repeated value is kept once.
 */
fun strings(array: JSONArray): Set<String> = (0 until array.length()).map { array.getString(it) }.toSet()

@JvmName("stringsOf")
fun JSONArray.strings(): Set<String> = strings(this)
