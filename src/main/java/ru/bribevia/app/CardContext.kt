package ru.bribevia.app

/** Состояние и действия, которые нужны карточке записи. */
class CardContext(
    val catalog: Catalog,
    val visited: Set<String>,
    val favorites: Set<String>,
    val wishlist: Set<String>,
    val toggleVisit: (Entry) -> Unit,
    val toggleFavorite: (Entry) -> Unit,
    val toggleWishlist: (Entry) -> Unit,
    val open: (Entry) -> Unit,
    val share: (Entry) -> Unit,
    val report: (Entry) -> Unit,
    val openAchievement: (Achievement) -> Unit = {},
    val authorVisited: Set<String> = emptySet(),
    val authorName: String = "Автор проекта",
)
