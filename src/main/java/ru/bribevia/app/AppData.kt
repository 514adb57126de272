/*
 * Bundles the catalog and outline list with four optional version strings.
 */
package ru.bribevia.app

data class AppData(
    val catalog: Catalog,
    val outlines: List<Outline>,
    val classifierVersion: String = "",
    val placesVersion: String = "",
    val detailsVersion: String = "",
    val achievementsVersion: String = ""
)
