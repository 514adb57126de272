/*
 * The three kinds: region, city and place.
 */
package ru.bribevia.app

enum class Kind { REGION, CITY, PLACE }
