package ru.bribevia.app

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Reference point for the "От Москвы" distance cell, in decimal degrees.
 */
private const val MOSCOW_LAT = 55.7558
private const val MOSCOW_LON = 37.6176

const val SITE = "https://travel.example"

/**
 * Maps info.entryMode to the label shown on a place card; a mode missing from this map adds no
 * cell, because cardCells uses the lookup only when it is non-null.
 */
val entryModes = mapOf(
    "free" to "",
    "ticket" to "По билету",
    "partial" to "Частично платный",
)


/**
 * Builds a region's full name from its bare name and abbreviated type. A name ending in " -" loses
 * those two characters and is joined with the type, skipping the type rules below. An unknown type
 * returns the trimmed name.
 */
fun regionDisplayName(name: String, type: String): String {
    val s = name.trim()
    if (s.endsWith(" -")) return (s.dropLast(2) + "" + type).trim()
    return when (type) {
        "край" -> "$s"
        "обл." -> if (s.contains("")) s.replace(" - ", "") else "$s область"
        "а.обл.", "аобл." -> "$s автономная область"
        "а.окр.", "аокр." -> if (s.contains("", ignoreCase = true))
            s.replace("Автономный округ", "автономный округ").replace(" - ", "")
        else
            "$s автономный округ"
        "респ." -> {
            // Adjective-style names ending in -ская, -цкая or -ная put "Республика" after the
            // name; all others put it first.
            if (s.contains(Regex("(ская|цкая|ная)$"))) "$s Республика"
            else "Республика ${s.replace(" - ", "")}"
        }
        else -> s
    }
}

/**
 * Chooses the Russian plural form from the last digits of n, with the sign ignored: 21 gives one,
 * 23 gives few, 25 gives many, and 11–19 always give many, so 112 gives many.
 */
fun plural(n: Int, one: String, few: String, many: String): String {
    val m10 = abs(n) % 10
    val m100 = abs(n) % 100
    return when {
        // Must come before the m10 checks, or 11 would match one and 12 would match few.
        m100 in 11..19 -> many
        m10 == 1 -> one
        m10 in 2..4 -> few
        else -> many
    }
}

/** Splits the digits of [n] into groups of three. */
fun groupDigits(n: Long): String {
    // Reversing first makes chunked(3) count groups from the units end: 1234567 reversed is
    // 7654321, which chunks into 765, 432 and 1.
    val reversed = abs(n).toString().reversed().chunked(3).joinToString("").reversed()
    return if (n < 0) "$reversed" else reversed
}

/**
 * Abbreviates counts in three bands: a million and up is formatted in millions with a comma as the
 * decimal mark, 10 000 to below a million is rounded to whole thousands (15 600 becomes 16), and
 * anything smaller is grouped in full. Negative numbers fall into the last band.
 */
fun compactNumber(n: Long): String {
    fun trim(s: String): String = s.trimEnd('0').trimEnd(*charArrayOf())
    val v = n.toDouble()
    return when {
        n >= 1_000_000 -> trim(
            if (n >= 10_000_000) String.format(Locale.ROOT, "", v / 1_000_000)
            else String.format(Locale.ROOT, "", v / 1_000_000)
        ).replace('.', ',') + ""
        // roundToLong rounds half up, so 15 500 becomes 15.5 and then 16.
        n >= 10_000 -> groupDigits((n / 1000.0).roundToLong()) + ""
        else -> groupDigits(n)
    }
}

/**
 * Turns a UTC offset into its difference from UTC+3. Groups 1–3 are the sign, hours and minutes,
 * and the minutes become a fraction of an hour: +05:30 gives 5 + 0.5 − 3 = 2.5. It returns "" when
 * the pattern finds no match, has too few groups, or the difference is zero.
 */
fun moscowOffset(offset: String): String {
    val m = Regex("").find(offset) ?: return ""
    if (m.groupValues.size < 4) return ""
    val sign = if (m.groupValues[1] == "-") -1 else 1
    val hours = sign * (m.groupValues[2].toInt() + m.groupValues[3].toInt() / 60.0) - 3.0
    if (hours == 0.0) return ""
    val a = abs(hours)
    // Whole hours print with no fraction; otherwise the point becomes a comma, so 2.5 prints as
    // "2,5". Only a positive difference gets the "+" prefix.
    val tail = if (a % 1.0 == 0.0) a.toInt().toString() else a.toString().replace('.', ',')
    return "${if (hours > 0) "+" else ""}$tail"
}

// ── Fact cards ──────────────────────────────────────────────────────────────

fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val r = 6371.0
    val dLat = (lat2 - lat1) * (PI / 180)
    val dLon = (lon2 - lon1) * (PI / 180)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(lat1 * (PI / 180)) * cos(lat2 * (PI / 180)) * sin(dLon / 2) * sin(dLon / 2)
    return 2 * r * asin(sqrt(a))
}

/** Point an entry is judged by: regions via their capital city, others by their own coordinates. */
fun cardAnchor(entry: Entry, catalog: Catalog): Pair<Double, Double>? {
    // A region is located by the first capital city the catalog lists for it; no capital, or a
    // missing latitude or longitude, gives null.
    val e = if (entry.kind == Kind.REGION)
        catalog.cities.firstOrNull { it.regionId == entry.id && it.capital } ?: return null
    else entry
    return (e.latitude ?: return null) to (e.longitude ?: return null)
}

/**
 * Builds the ordered fact cells for an entry's card. A place gets its location, season, duration,
 * entry mode and distance. A region or city gets its capital or region, population, area, time
 * offset, distance and founding. Data that is blank, null or not positive adds no cell, so the
 * list can be empty.
 */
fun cardCells(entry: Entry, catalog: Catalog): List<CardCell> {
    val i = entry.info
    val region = catalog.regions.firstOrNull { it.id == entry.regionId }
    val cells = mutableListOf<CardCell>()

    fun distanceCell(): CardCell? {
        val (lat, lon) = cardAnchor(entry, catalog) ?: return null
        val km = distanceKm(MOSCOW_LAT, MOSCOW_LON, lat, lon)
        // The negated comparison also drops a NaN distance, along with anything under 30 km.
        if (!(km >= 30)) return null
        // Rounds to the nearest 10 km: 1234.6 becomes 123.46, then 123, then 1230.
        return CardCell("От Москвы", "${groupDigits((km / 10).roundToLong() * 10)}", "по прямой")
    }

    if (entry.kind == Kind.PLACE) {
        val city = entry.cityId?.let { id -> catalog.cities.firstOrNull { it.id == id } }
        when {
            // A place's city takes precedence over its region; with neither, no location cell is
            // added.
            city != null -> cells += CardCell("", city.name, entry = city)
            region != null -> cells += CardCell("", region.name, entry = region)
        }
        if (i.season.isNotBlank()) cells += CardCell("Когда ехать", i.season)
        if (i.duration.isNotBlank()) cells += CardCell("Сколько времени", i.duration)
        entryModes[i.entryMode]?.let { cells += CardCell("", it) }
        distanceCell()?.let { cells += it }
    } else {
        if (entry.kind == Kind.REGION) {
            // Skipped when the capital has the same name as the region.
            catalog.cities.firstOrNull { it.regionId == entry.id && it.capital }
                ?.takeIf { it.name != entry.name }
                ?.let { cells += CardCell("", it.name, entry = it) }
        } else if (region != null) {
            cells += CardCell("", region.name, entry = region)
        }
        i.population?.takeIf { it > 0 }?.let { pop ->
            val note = when (i.populationYear) {
                null -> ""
                2021 -> if (i.populationSource.contains("", ignoreCase = true)) "перепись 2021" else "оценка 2021"
                else -> "оценка ${i.populationYear}"
            }
            cells += CardCell("", "${compactNumber(pop)}", note)
        }
        i.areaKm2?.takeIf { it > 0 }?.let { cells += CardCell("", "${groupDigits(it.roundToLong())}") }
        // Added only when the offset from UTC+3 is non-zero; the raw UTC offset becomes the cell's
        // note.
        moscowOffset(i.utcOffset).takeIf { it.isNotEmpty() }?.let { cells += CardCell("", it, "UTC${i.utcOffset}") }
        distanceCell()?.let { cells += it }
        if (i.founded.isNotBlank()) cells += CardCell(if (entry.kind == Kind.REGION) "" else "", i.founded)
    }
    return cells
}

fun nearby(entry: Entry, catalog: Catalog): Nearby? {
    // Author picks float to the top; rating and then name break ties.
    fun pick(list: List<Entry>, n: Int): List<Entry> =
        list.sortedWith(
            compareByDescending<Entry> { it.info.authorChoice }
                .thenByDescending { it.info.yandexRatingCount ?: 0L }
                .thenBy { it.name },
        ).take(n)
    val result = when (entry.kind) {
        // Regions and cities with their own places show up to four picks; the other cases show
        // three.
        Kind.REGION -> Nearby("Главное в регионе", pick(catalog.places.filter { it.regionId == entry.id }, 4))
        Kind.CITY -> {
            // A city with no places of its own falls back to its region's places.
            val own = pick(catalog.places.filter { it.cityId == entry.id }, 4)
            if (own.isNotEmpty()) Nearby("Что посмотреть", own)
            else Nearby("Рядом в регионе", pick(catalog.places.filter { it.regionId == entry.regionId }, 3))
        }
        Kind.PLACE -> Nearby("Ещё рядом", pick(catalog.places.filter { p ->
            p.id != entry.id && if (entry.cityId != null) p.cityId == entry.cityId else p.regionId == entry.regionId
        }, 3))
    }
    return result.takeIf { it.entries.isNotEmpty() }
}

/**
 * Returns the region's cities in two sorted lists, tiers below 3 and then tier 3, with the visited
 * count and the total. A city with a tier above 3 is in neither list but still counts toward the
 * total.
 */
fun regionCities(regionId: String, catalog: Catalog, visited: Set<String>): RegionCities {
    val all = catalog.cities.filter { it.regionId == regionId }
    // Tier 0 counts as tier 3.
    fun t(x: Entry) = if (x.info.tier == 0) 3 else x.info.tier
    val order = compareBy<Entry> { t(it) }
        .thenByDescending { it.info.population ?: 0L }
        .thenBy { it.name }
    return RegionCities(
        all.filter { t(it) < 3 }.sortedWith(order),
        all.filter { t(it) == 3 }.sortedWith(order),
        all.count { it.id in visited },
        all.size,
    )
}

/** Region ids where every known city is marked visited. */
fun completeRegions(catalog: Catalog, visited: Set<String>): Set<String> =
    catalog.cities.groupBy { it.regionId }
        .filterValues { cities -> cities.isNotEmpty() && cities.all { it.id in visited } }
        .keys

// ── Sharing ─────────────────────────────────────────────────────────────────
// Share links are `/s/<kind>/<encodedId>`.

/** URL-safe encoding of an id, used as the `/s/...` path segment. */
fun shareLinkId(id: String): String =
    id.replace('+', '-').replace('/', '_').trimEnd(*charArrayOf())

/** Inverse of [shareLinkId]. Place ids pass through untouched (they hold a `-` already). */
fun fromShareLinkId(linkId: String): String {
    // Other ids have the URL-safe characters swapped back and are padded with "=" to a multiple of
    // four characters: length 10 gets two, and length 8 gets none.
    if (linkId.startsWith("place-")) return linkId
    val s = linkId.replace('-', '+').replace('_', '/')
    return s + "=".repeat((4 - s.length % 4) % 4)
}

/** The public share link for an entry. */
fun shareUrl(entry: Entry): String {
    // The lowercased enum name matches the region, city and place kinds that parseSharePath
    // accepts.
    val kind = entry.kind.name.lowercase()
    return "$SITE/s/$kind/${shareLinkId(entry.id)}"
}

/** Parses an in-app `/s/<kind>/<slug>` path (no scheme/host) into an entry key. */
fun parseSharePath(path: String?): Pair<Kind, String>? {
    // Accepts only the three kinds and an id of 1–80 URL-safe characters, with an optional
    // trailing slash; a null path or a mismatch gives null.
    val m = Regex("""^/s/(region|city|place)/([A-Za-z0-9_-]{1,80})/?$""").find(path ?: return null)
        ?: return null
    // valueOf cannot fail here, because the group matches only names that uppercase to the REGION,
    // CITY and PLACE constants.
    return Kind.valueOf(m.groupValues[1].uppercase()) to fromShareLinkId(m.groupValues[2])
}

/** Text for sharing an entry, ending with its share link. */
fun shareText(entry: Entry): String {
    val kind = when (entry.kind) {
        Kind.REGION -> ""
        Kind.CITY -> ""
        Kind.PLACE -> ""
    }
    return "${entry.name}$kind в «Открой свою Россию»\n${shareUrl(entry)}"
}
