/*
 * Pairs an entry with its visitor count and compares them by value.
 */
package ru.bribevia.app

data class PopularEntry (val entry: Entry, val visitors: Int)
