package ru.bribevia.app

/** A titled group of entries shown on a card, such as the places worth seeing nearby. */
data class Nearby(val title: String, val entries: List<Entry>)
