package ru.bribevia.app

/** Каталог с индексом по ключу (kind, id). */
data class Catalog(
    val regions: List<Entry>,
    val cities: List<Entry>,
    val places: List<Entry>,
    val achievements: List<Achievement> = emptyList(),
) {
    val all: List<Entry> = regions + cities + places

    private val byKey: Map<String, Entry> by lazy {
        // Key is kind:id, built once on first lookup; a repeated key keeps the later entry.
        all.associateBy { "${it.kind}:${it.id}" }
    }

    fun entries(kind: Kind): List<Entry> = when (kind) {
        Kind.REGION -> regions
        Kind.CITY -> cities
        Kind.PLACE -> places
    }

    fun find(kind: Kind, id: String): Entry? = byKey["$kind:$id"]

    /** Отмеченное место отмечает свой регион и город, отмеченный город — свой регион. */
    fun visited(manual: Set<String>): Set<String> {
        val result = manual.toMutableSet()
        // Places go first, so a city they add is caught by the city loop and its region gets
        // marked too.
        places.filter { it.id in result }.forEach { place ->
            result += place.regionId
            place.cityId?.let(result::add)
        }
        cities.filter { it.id in result }.forEach { city ->
            result += city.regionId
        }
        return result
    }

    /** Снимает отметку вместе с вложенными: у региона — его города и места, у города — его места. */
    fun remove(manual: Set<String>, entry: Entry): Set<String> {
        val ids = mutableSetOf(entry.id)
        if (entry.kind == Kind.REGION) {
            ids += cities.filter { it.regionId == entry.id }.map { it.id }
            ids += places.filter { it.regionId == entry.id }.map { it.id }
        } else if (entry.kind == Kind.CITY) {
            ids += places.filter { it.cityId == entry.id }.map { it.id }
        }
        // Only manual marks are dropped; visited() still derives a parent from any other marked
        // children.
        return manual - ids
    }
}
