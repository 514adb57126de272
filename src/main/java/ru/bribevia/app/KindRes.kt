package ru.bribevia.app

/**
 * String resources of each kind: the list tab's title and the search field's hint.
 */
val Kind.titleRes: Int
    get() = when (this) {
        Kind.REGION -> R.string.kind_regions
        Kind.CITY -> R.string.kind_cities
        Kind.PLACE -> R.string.kind_places
    }

val Kind.searchRes: Int
    get() = when (this) {
        Kind.REGION -> R.string.search_regions
        Kind.CITY -> R.string.search_cities
        Kind.PLACE -> R.string.search_places
    }
