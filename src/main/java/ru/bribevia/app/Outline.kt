/*
 * Holds one region's outline as rings of coordinate pairs.
 */
package ru.bribevia.app

data class Outline(
    val regionId: String,
    val rings: List<List<Pair<Double, Double>>>
)
