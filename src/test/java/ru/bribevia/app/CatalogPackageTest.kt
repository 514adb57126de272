/*
 * Checks how the catalog is built from its JSON files, and how a downloaded package is validated,
 * cached and preferred over the bundled one. files() reads the bundled assets and can edit them in
 * place. pkg() wraps them as schema_version 1 plus "files", the shape that the cache file also
 * holds. api() builds a FakeApi whose manifest describes a given JSON by its SHA-256 revision,
 * UTF-8 byte count, version and schema. Parsing and loading go through CatalogLoader, while
 * decode, refresh and read go through CatalogCache. Two tests inspect catalog-package.json under
 * filesDir, which refresh writes and load reads.
 */
package ru.bribevia.app

import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The bundled catalog's parse, the achievement checks, and the catalog package: decode, cache, refresh. */
@RunWith(RobolectricTestRunner::class)
class CatalogPackageTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Reads a whole asset as text; use closes the reader even if reading throws.
     */
    private fun asset(name: String) = context.assets.open(name).bufferedReader().use { it.readText() }

    /** The bundled assets as a package's "files", changed by [edit]. */
    private fun files(edit: JSONObject.() -> Unit = {}) = JSONObject().apply {
        // Each asset is stored under its file name as a parsed object, so edit can reach into it
        // with getJSONObject before the package is serialized.
        listOf("catalog.json", "details.json", "geo.json", "places.json", "achievements.json").forEach { put(it, JSONObject(asset(it))) }
        edit()
    }
    /**
     * The schema is fixed at 1 here; decodeRefusesBrokenPackages sets 2 on the result to see it
     * refused.
     */
    private fun pkg(edit: JSONObject.() -> Unit = {}) = JSONObject().put("schema_version", 1).put("files", files(edit)).toString()
    /**
     * Finds a place by id in the edited places.json. first throws NoSuchElementException if no
     * place has that id.
     */
    private fun JSONObject.place(id: String) = getJSONObject("places.json").getJSONArray("places").let { a -> (0 until a.length()).map(a::getJSONObject).first { it.getString("id") == id } }

    private class FakeApi(val manifest: JSONObject, val data: JSONObject) : TravelApi {
        /**
         * Counts only requests to paths other than catalog/version, which are the package
         * downloads. The version request returns manifest every time.
         */
        var downloads = 0
        override suspend fun request(path: String, token: String?, body: JSONObject?): JSONObject =
            if (path == "catalog/version") manifest else { downloads++; data }
        override suspend fun upload(path: String, token: String, fields: Map<String, String>, file: UploadFile?) = error("unused")
    }
    /**
     * By default the manifest agrees with json: its revision is the SHA-256, bytes is the UTF-8
     * length, version is "1:1" and schema is 1. Each named argument lets one field disagree.
     */
    private fun api(json: String, revision: String = CatalogCache.sha256(json), bytes: Long = json.toByteArray().size.toLong(), version: String = "1:1", schema: Int = 1) =
        FakeApi(JSONObject().put("schema_version", schema).put("revision", revision).put("bytes", bytes).put("version", version),
            JSONObject().put("revision", revision).put("package_json", json))

    @Test
    fun bundledCatalogParsesWithLinksCapitalsAndSortedLists() {
        val data = CatalogLoader.bundled(context)
        val c = data.catalog
        // Counts of regions, cities, places and achievements in the bundled assets, in that order.
        assertEquals(listOf(5, 12, 12, 4), listOf(c.regions.size, c.cities.size, c.places.size, c.achievements.size))
        assertEquals(listOf("1", "1", "1", "1"), listOf(data.classifierVersion, data.placesVersion, data.detailsVersion, data.achievementsVersion))
        // Cities come back sorted by name; comparing them with a sorted copy fails if the loader
        // keeps file order.
        assertEquals(c.cities.map { it.name }.sorted(), c.cities.map { it.name })
        val kazan = c.find(Kind.CITY, "kazan016")!!
        assertTrue(kazan.capital && !c.find(Kind.CITY, "elabug16")!!.capital)
        assertEquals("RU16" to "Республика Татарстан", kazan.regionId to kazan.subtitle)
        assertEquals(55.7961 to 49.1064, kazan.latitude to kazan.longitude)
        assertEquals(1257000L to 1, kazan.info.population to kazan.info.tier)
        // A place that belongs to no city has a null cityId.
        assertNull(c.find(Kind.PLACE, "place-sviyazhsk")!!.cityId)
        val kremlin = c.find(Kind.PLACE, "place-novgorod-kremlin")!!
        // A place's subtitle is its region's name, looked up here through find rather than written
        // out.
        assertEquals(listOf("novgor53", c.find(Kind.REGION, "RU53")!!.name, "partial"), listOf(kremlin.cityId, kremlin.subtitle, kremlin.info.entryMode))
        assertTrue(c.find(Kind.PLACE, "place-suzdal-kremlin")!!.info.authorChoice)
        assertEquals(5, data.outlines.size)
        // Outline rings are read as lists of pairs; this checks the first point of RU76's first
        // ring.
        assertEquals(37.35 to 57.9, data.outlines.first { it.regionId == "RU76" }.rings[0][0])
    }

    @Test
    fun parseRejectsPlacesOutsideTheCatalogButToleratesMissingExtras() {
        val base = files()
        // Each call copies base through toString, so edits never leak between cases. A file
        // removed from the copy makes the reader throw IllegalStateException.
        fun parse(edit: JSONObject.() -> Unit) = JSONObject(base.toString()).apply(edit).let { f -> CatalogLoader.parse { name -> f.optJSONObject(name)?.toString() ?: error("no $name") } }
        // A place whose region id is absent from the catalog makes parse throw
        // NoSuchElementException rather than skip the place.
        assertThrows(NoSuchElementException::class.java) { parse { place("place-sviyazhsk").put("regionId", "RU99") } }
        // No achievements file and no details for a region: still a catalog.
        val data = parse { remove("achievements.json"); getJSONObject("details.json").getJSONObject("regions").remove("RU16") }
        // The loader gets past the reader's error for a missing achievements.json. It then yields
        // no achievements and an empty version, and a region without details gets an empty
        // description.
        assertEquals(0 to "", data.catalog.achievements.size to data.achievementsVersion)
        assertEquals("", data.catalog.find(Kind.REGION, "RU16")!!.description)
        assertEquals(12, data.catalog.places.size)
    }

    @Test
    fun achievementsFailingAnyCheckAreSkippedWhole() {
        // Builds one achievement. The targets go under regionIds for regions-in-set and under
        // placeIds for any other rule type, and each tier is a level name with its required count.
        fun a(id: String, type: String, targets: List<String>, vararg tiers: Pair<String, Int>, title: String = "T") = JSONObject()
            .put("id", id).put("title", title)
            .put("rule", JSONObject().put("type", type).put(if (type == "regions-in-set") "regionIds" else "placeIds", JSONArray(targets)))
            .put("tiers", JSONArray(tiers.map { JSONObject().put("level", it.first).put("required", it.second) }))
        val places = setOf("p1", "p2", "p3")
        // The known targets are places p1 to p3 and the single region r1. Only the ids of accepted
        // achievements come back, in input order.
        fun parse(vararg items: JSONObject, schema: Int = 1) =
            CatalogLoader.parseAchievements(JSONObject().put("schemaVersion", schema).put("achievements", JSONArray(items.toList())), places, setOf("r1")).map { it.id }
        val good = a("ok", "visit-any", listOf("p1", "p2", "p3"), "bronze" to 1, "silver" to 2, "gold" to 3)
        // A schemaVersion other than 1 yields nothing, even for an otherwise valid item.
        assertEquals(emptyList<String>(), parse(good, schema = 2))
        // Only ok and reg survive. x1 gives a place id where a region is meant, and x2 has an
        // unknown rule type. x3's bronze and gold both ask 2, and x4 asks 3 of only 2 targets. x5
        // has an unknown level and x6 has no tiers. A second item with the already accepted id ok
        // is dropped, while reg shows that a gold-only tier list is allowed.
        assertEquals(listOf("ok", "reg"), parse(
            a("dup", "visit-any", listOf("p1", "zz"), "bronze" to 1), // unknown target
            a("dup", "visit-any", listOf("p1"), "bronze" to 1, title = ""),
            a("x1", "regions-in-set", listOf("p1"), "bronze" to 1), // a place where regions are meant
            a("x2", "visit-some", listOf("p1"), "bronze" to 1),
            a("x3", "visit-any", listOf("p1", "p2"), "bronze" to 2, "gold" to 2),
            a("x4", "visit-any", listOf("p1", "p2"), "bronze" to 1, "gold" to 3),
            a("x5", "visit-any", listOf("p1"), "platinum" to 1),
            a("x6", "visit-any", listOf("p1")),
            good,
            a("ok", "visit-any", listOf("p1"), "bronze" to 1), // second valid "ok"
            a("reg", "regions-in-set", listOf("r1"), "gold" to 1),
        ))
        // A rejected item does not claim its id, so the later valid dup is kept.
        assertEquals(listOf("dup"), parse(a("dup", "visit-any", listOf("p1", "zz"), "bronze" to 1), a("dup", "visit-any", listOf("p2"), "bronze" to 1)))
    }

    @Test
    fun decodeRefusesBrokenPackages() {
        // The untouched package decodes, so each failure below comes from its one edit.
        assertEquals(12, CatalogCache.decode(pkg()).catalog.places.size)
        val broken = listOf<JSONObject.() -> Unit>(
            { place("place-sviyazhsk").put("id", "place-kazan-kremlin") }, // repeated id
            { place("place-sviyazhsk").put("cityId", "yarosl76") }, // city of another region
            { place("place-sviyazhsk").put("cityId", "nowhere") },
            { place("place-sviyazhsk").put("id", "kazan016") }, // place reuses a city id
            { place("place-sviyazhsk").put("latitude", 91.0) },
            { getJSONObject("catalog.json").put("regionCount", 6) },
            { getJSONObject("places.json").put("placeCount", 11) },
            { getJSONObject("catalog.json").getJSONArray("regions").getJSONObject(0).getJSONArray("cities").getJSONObject(0).put("regionId", "RU33") },
            { getJSONObject("places.json").put("catalogVersion", "") },
        )
        // The index in the message names the failing edit; any Exception type counts.
        broken.forEachIndexed { i, edit -> assertThrows("case $i", Exception::class.java) { CatalogCache.decode(pkg(edit)) } }
        // A package-level schema_version of 2 is refused as well.
        assertThrows(Exception::class.java) { CatalogCache.decode(JSONObject(pkg()).put("schema_version", 2).toString()) }
    }

    @Test
    fun refreshCachesAGoodPackageWhichWinsAtTheNextLoad() = runBlocking<Unit> {
        // The renamed place tells a cached package apart from the bundled catalog.
        val json = pkg { place("place-sviyazhsk").put("name", "Свияжск (остров-град)") }
        val fake = api(json)
        // refresh returns the decoded data after a download, and null when nothing is downloaded,
        // as below.
        val data = CatalogCache(context, fake).refresh()!!
        assertEquals("Свияжск (остров-град)", data.catalog.find(Kind.PLACE, "place-sviyazhsk")!!.name)
        // The cache file holds the downloaded string unchanged, and CatalogLoader.load then
        // prefers it to the assets.
        assertEquals(json, File(context.filesDir, "catalog-package.json").readText())
        assertEquals("Свияжск (остров-град)", CatalogLoader.load(context).catalog.find(Kind.PLACE, "place-sviyazhsk")!!.name)
        // The same revision again: nothing is downloaded.
        assertNull(CatalogCache(context, fake).refresh())
        assertEquals(1, fake.downloads)
    }

    @Test
    fun refreshRefusesAPackageThatDoesNotMatchItsManifest() = runBlocking<Unit> {
        val json = pkg { place("place-sviyazhsk").put("name", "Новое имя") }
        // Each fake disagrees in one way. There is a wrong hash, and a byte count taken as chars,
        // which falls short because the Cyrillic name takes two UTF-8 bytes per letter. Then come
        // a different version, a different schema and a malformed revision. Last is a package
        // whose own cityCount is wrong although its manifest matches it.
        val bad = listOf(
            api(json, revision = CatalogCache.sha256(json + " ")), // hash differs
            api(json, bytes = json.length.toLong()), // chars, not UTF-8 bytes
            api(json, version = "1:2"),
            api(json, schema = 2),
            api(json, revision = "ABC"),
            api(pkg { getJSONObject("catalog.json").put("cityCount", 3) }),
        )
        // Every case must fail with IllegalArgumentException, not a null return.
        for (fake in bad) assertThrows(IllegalArgumentException::class.java) { runBlocking { CatalogCache(context, fake).refresh() } }
        // No rejected package reaches the cache file, so load still gives the bundled name.
        assertFalse(File(context.filesDir, "catalog-package.json").exists())
        assertEquals("Свияжск", CatalogLoader.load(context).catalog.find(Kind.PLACE, "place-sviyazhsk")!!.name)
        // An unreadable cached file falls back to the bundled catalog too.
        File(context.filesDir, "catalog-package.json").writeText("{\"schema_version\":1}")
        assertNull(CatalogCache(context).read())
        assertEquals(12, CatalogLoader.load(context).catalog.places.size)
    }
}
