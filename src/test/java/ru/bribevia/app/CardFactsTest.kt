/*
 * Checks the bundled catalog's card helpers by their outputs: cardCells, nearby, regionCities,
 * placeRatingLabel, plural, groupDigits, the share-link functions and parseAppRelease. Most cases
 * use real ids from the bundled catalog, loaded once per test instance, and some build a small
 * Catalog by hand, with regions, cities and places passed in that order, to pin exact ordering and
 * edge cases. The helpers place, city and region look entries up by kind and id.
 */
package ru.bribevia.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The card's fact cells, nearby entries, a region's cities, labels, share links and the release feed. */
@RunWith(RobolectricTestRunner::class)
class CardFactsTest {
    private val catalog = CatalogLoader.bundled(RuntimeEnvironment.getApplication()).catalog
    /**
     * The non-null assertion makes a missing id fail the test with an exception rather than pass a
     * null on.
     */
    private fun place(id: String) = catalog.find(Kind.PLACE, id)!!
    private fun city(id: String) = catalog.find(Kind.CITY, id)!!
    private fun region(id: String) = catalog.find(Kind.REGION, id)!!
    /**
     * Reduces a Nearby to its title and entry names for comparison; null stays null.
     */
    private fun names(n: Nearby?) = n?.let { it.title to it.entries.map(Entry::name) }

    @Test
    fun cardCellsLinkTheParentAndAddTravelFacts() {
        // The third cell's value is the distance shown, with "по прямой" as its note.
        val kremlin = cardCells(place("place-kazan-kremlin"), catalog)
        assertEquals(listOf("Казань", "Частично платный", "720"), kremlin.map { it.value })
        assertEquals(city("kazan016"), kremlin[0].entry)
        assertEquals("От Москвы" to "по прямой", kremlin[2].label to kremlin[2].note)
        // A place with no city links its region; season and duration show when given.
        val island = place("place-sviyazhsk").let { it.copy(info = it.info.copy(season = "Лето", duration = "День")) }
        val cells = cardCells(island, catalog)
        assertEquals(region("RU16"), cells[0].entry)
        assertEquals(listOf("Когда ехать" to "Лето", "Сколько времени" to "День"), cells.subList(1, 3).map { it.label to it.value })
        // A region shows its capital and its distance; a city its region.
        val yaroslavl = cardCells(region("RU76"), catalog)
        assertEquals(city("yarosl76"), yaroslavl[0].entry)
        assertEquals("250", yaroslavl.single { it.label == "От Москвы" }.value)
        assertEquals("1936", yaroslavl.last().value)
        assertEquals(region("RU33"), cardCells(city("suzdal33"), catalog)[0].entry)
        // A capital named as its region is not repeated, and under 30 km there is no distance.
        val moscow = Entry("M", "Москва", Kind.REGION, "M")
        val small = Catalog(listOf(moscow), listOf(Entry("m", "Москва", Kind.CITY, "M", capital = true, latitude = 55.75, longitude = 37.62)), emptyList())
        assertEquals(emptyList<CardCell>(), cardCells(moscow, small))
    }

    @Test
    fun nearbyPicksAuthorChoiceFirstAndFallsBackToTheRegion() {
        assertEquals("Главное в регионе" to listOf("Суздальский кремль", "Золотые ворота", "Успенский собор во Владимире"), names(nearby(region("RU33"), catalog)))
        assertEquals("Что посмотреть" to listOf("Золотые ворота", "Успенский собор во Владимире"), names(nearby(city("vladim33"), catalog)))
        assertEquals("Рядом в регионе" to listOf("Казанский кремль", "Свияжск"), names(nearby(city("elabug16"), catalog)))
        assertEquals("Ещё рядом" to listOf("Успенский собор во Владимире"), names(nearby(place("place-golden-gate"), catalog)))
        assertEquals("Ещё рядом" to listOf("Казанский кремль"), names(nearby(place("place-sviyazhsk"), catalog)))
        // A place with nothing to show nearby gives null rather than an empty section.
        assertNull(nearby(place("place-kant-cathedral"), catalog))
        // More ratings rank higher, none ranks lowest; a city's fallback takes at most three.
        fun p(name: String, count: Long?) = Entry(name, name, Kind.PLACE, "R", info = EntryInfo(yandexRatingCount = count))
        // The rating counts are null, 5, 900 and 40; ranked by count and cut to three, this gives
        // c2, d, b, and "a" is left out.
        val rated = Catalog(listOf(Entry("R", "R", Kind.REGION, "R")), listOf(Entry("c", "c", Kind.CITY, "R")), listOf(p("a", null), p("b", 5), p("c2", 900), p("d", 40)))
        assertEquals(listOf("c2", "d", "b"), nearby(rated.cities[0], rated)!!.entries.map { it.id })
    }

    @Test
    fun regionCitiesSplitsByTierAndCountsVisits() {
        // The visited set holds a city from another region, which does not count: 1 done of the
        // region's 2 cities.
        val north = regionCities("RU53", catalog, setOf("novgor53", "kazan016"))
        assertEquals(listOf("Великий Новгород") to listOf("Старая Русса"), north.main.map { it.name } to north.small.map { it.name })
        assertEquals(Triple(1, 2, false), Triple(north.done, north.total, north.complete))
        val upper = regionCities("RU76", catalog, setOf("yarosl76", "rostov76", "uglich76"))
        assertEquals(listOf("Ярославль", "Ростов", "Углич"), upper.main.map { it.name })
        assertEquals(true, upper.complete)
        // A region id with no cities is not reported as complete.
        assertEquals(false, regionCities("RU99", catalog, emptySet()).complete)
        // Tier 0 counts as small; population orders one tier, none last.
        val r = Catalog(emptyList(), listOf(Entry("a", "A", Kind.CITY, "R", info = EntryInfo(tier = 0)), Entry("b", "B", Kind.CITY, "R", info = EntryInfo(tier = 2, population = 10)), Entry("c", "C", Kind.CITY, "R", info = EntryInfo(tier = 2, population = 99)), Entry("d", "D", Kind.CITY, "R", info = EntryInfo(tier = 2))), emptyList())
        // Tier-2 cities are ordered by population, 99 then 10, and the one with no population
        // comes last; the tier-0 city lands in small.
        assertEquals(listOf("c", "b", "d") to listOf("a"), regionCities("R", r, emptySet()).let { it.main.map(Entry::id) to it.small.map(Entry::id) })
    }

    @Test
    fun ratingLabelAndNumberWords() {
        // 4.56 is shown rounded to one decimal with a comma, and 812 takes the plural form
        // "оценок".
        assertEquals("Яндекс ★ 4,6 · 812 оценок", placeRatingLabel(EntryInfo(yandexRating = 4.56, yandexRatingCount = 812)))
        assertEquals("Яндекс ★ 0,0", placeRatingLabel(EntryInfo(yandexRating = 0.0)))
        // A negative count is left out of the label, while the rating is still shown.
        assertEquals("Яндекс ★ 5,0", placeRatingLabel(EntryInfo(yandexRating = 5.0, yandexRatingCount = -1)))
        // A rating that is null, outside 0 to 5 or NaN gives no label at all.
        listOf(null, 5.1, -0.1, Double.NaN).forEach { assertNull(placeRatingLabel(EntryInfo(yandexRating = it, yandexRatingCount = 3))) }
        // Forms follow the last digits: 1, 21 and 101 take "место", 2 to 4, 22 and 1002 take
        // "места", and 0, 5, 11 to 14, 25 and 111 take "мест".
        val words = listOf(0, 1, 2, 4, 5, 11, 12, 14, 21, 22, 25, 101, 111, 1002).map { plural(it, "место", "места", "мест") }
        assertEquals(listOf("мест", "место", "места", "места", "мест", "мест", "мест", "мест", "место", "места", "мест", "место", "мест", "места"), words)
        // Only the digits are compared, so the separator groupDigits puts between groups is not
        // pinned here.
        assertEquals("1234567", groupDigits(1_234_567).filter(Char::isDigit))
        assertEquals("7", groupDigits(7))
    }

    @Test
    fun shareLinksRoundTripAndStrangePathsAreRefused() {
        // The last entry's id holds "+" and "/", so the round trip covers ids that need rewriting
        // for a path.
        for (entry in listOf(region("RU76"), city("kazan016"), place("place-curonian-spit"), Entry("ab+/cd9x", "x", Kind.CITY, "R"))) {
            val url = shareUrl(entry)
            assertEquals(entry.kind to entry.id, parseSharePath(java.net.URI(url).path))
        }
        // "+" becomes "-" and "/" becomes "_".
        assertEquals("ab-_cd9x", shareLinkId("ab+/cd9x"))
        assertEquals("place-a_b", fromShareLinkId("place-a_b"))
        // Ids are padded with "=" to a multiple of eight characters: five characters get three,
        // six get two.
        assertEquals("abcde===" to "abcdef==", fromShareLinkId("abcde") to fromShareLinkId("abcdef"))
        // A trailing slash after the id is accepted.
        assertEquals(Kind.CITY to "yarosl76", parseSharePath("/s/city/yarosl76/"))
        // Refused: null, empty, an unknown kind, an empty id, a dot in the id, an extra leading
        // segment, an 81-character id and an upper-case kind.
        listOf(null, "", "/s/museum/x", "/s/city/", "/s/city/a.b", "/x/s/city/a", "/s/city/" + "a".repeat(81), "/s/CITY/abcd")
            .forEach { assertNull(it, parseSharePath(it)) }
    }

    @Test
    fun releaseFeedIsAcceptedOnlyWhenNewerAndWellFormed() {
        // Builds a feed that is valid by default, with versionCode 11201; edit changes one field
        // per case.
        fun feed(code: Int = 11201, edit: JSONObject.() -> Unit = {}) = JSONObject().put("schemaVersion", 1).put("versionCode", code)
            .put("versionName", "1.13.0").put("notes", "Исправления")
            .put("apkUrl", "https://app.example/api/public/updates/app-1.13.0-build-11201.apk").put("sha256", "a".repeat(64)).apply(edit)
        // The parsed release carries code, name, notes and URL; sha256 is checked but not
        // returned.
        assertEquals(AppRelease(11201, "1.13.0", "Исправления", "https://app.example/api/public/updates/app-1.13.0-build-11201.apk"), parseAppRelease(feed(), 11200))
        // Not newer: null without looking at the rest.
        assertNull(parseAppRelease(feed(11200) { remove("apkUrl") }, 11200))
        assertNull(parseAppRelease(feed(9), 11200))
        // Each edit breaks one rule: schema version, host, scheme, a URL whose build number and
        // query string differ from the feed's, upper-case hash, empty or 81-character name, 20
        // 001-character notes, missing notes.
        val bad = listOf<JSONObject.() -> Unit>(
            { put("schemaVersion", 2) },
            { put("apkUrl", "https://evil.example/api/public/updates/app-1.13.0-build-11201.apk") },
            { put("apkUrl", "http://app.example/api/public/updates/app-1.13.0-build-11201.apk") },
            { put("apkUrl", "https://app.example/api/public/updates/app-1.13.0-build-1.apk?x=1") },
            { put("sha256", "A".repeat(64)) },
            { put("versionName", "") },
            { put("versionName", "v".repeat(81)) },
            { put("notes", "n".repeat(20_001)) },
            { remove("notes") },
        )
        // The case index in the message shows which edit failed to throw.
        bad.forEachIndexed { i, edit -> assertThrows("case $i", Exception::class.java) { parseAppRelease(feed(edit = edit), 11200) } }
    }
}
