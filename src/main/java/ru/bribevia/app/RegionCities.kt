/*
 * Splits a region's entries into main and small lists, and counts it complete only when total is
 * nonzero and fully done.
 */
package ru.bribevia.app

data class RegionCities(val main: List<Entry>, val small: List<Entry>, val done: Int, val total: Int) {
    val complete: Boolean
        get() = total > 0 && done == total
}
