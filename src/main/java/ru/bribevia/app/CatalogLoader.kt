/*
 * Builds the app's AppData from JSON text: load uses CatalogCache's result when it is not null and
 * otherwise parses the bundled assets. parse reads catalog, details, geo, places and optional
 * achievements through a name-to-text function and joins them by region and city ids. It returns
 * name-sorted entries, region outlines and the version strings of each file. parseInfo maps an
 * optional detail object to EntryInfo, and parseAchievements checks achievement rules against the
 * parsed place and region ids, so regions and places must be built first.
 */
package ru.bribevia.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object CatalogLoader {
  fun load(context: Context): AppData = CatalogCache(context).read() ?: bundled(context)
  fun bundled(context: Context): AppData = parse { name -> context.assets.open(name).bufferedReader().use { it.readText() } }

  /**
   * The asset function maps a file name to its full text; a missing file, bad JSON or missing
   * required key throws, except for achievements.json, whose failures are caught.
   */
  internal fun parse(asset: (String) -> String): AppData {
    val catalog = JSONObject(asset("catalog.json"))
    val details = JSONObject(asset("details.json"))
    val geo = JSONObject(asset("geo.json"))
    val cities = geo.getJSONObject("cities")
    // Held as a set so each city's capital flag is a membership test.
    val capitals = geo.getJSONArray("capitalIds").let { array -> (0 until array.length()).map { array.getString(it) }.toSet() }
    val regions = mutableListOf<Entry>()
    val cityEntries = mutableListOf<Entry>()
    val regionArray = catalog.getJSONArray("regions")
    for (index in 0 until regionArray.length()) {
      val region = regionArray.getJSONObject(index)
      val id = region.getString("id")
      val rawName = region.getString("name")
      // The display name, not rawName, becomes each city's subtitle and the region name that
      // places look up.
      val name = regionDisplayName(rawName, region.getString("type"))
      // A region with no details object gets an empty description and a default EntryInfo.
      val rd = details.getJSONObject("regions").optJSONObject(id)
      regions += Entry(id, name, Kind.REGION, id, description = rd?.optString("description").orEmpty(), info = parseInfo(rd))
      val cityArray = region.getJSONArray("cities")
      for (cityIndex in 0 until cityArray.length()) {
        val city = cityArray.getJSONObject(cityIndex)
        val cityId = city.getString("id")
        // The coordinates array is read as [latitude, longitude]; a city absent from geo gets null
        // for both.
        val coordinates = cities.optJSONArray(cityId)
        val cd = details.getJSONObject("cities").optJSONObject(cityId)
        cityEntries += Entry(cityId, city.getString("name"), Kind.CITY, id, subtitle = name, capital = cityId in capitals, latitude = coordinates?.getDouble(0), longitude = coordinates?.getDouble(1), description = cd?.optString("description").orEmpty(), info = parseInfo(cd))
      }
    }
    val placeEntries = mutableListOf<Entry>()
    val places = JSONObject(asset("places.json"))
    val placeArray = places.getJSONArray("places")
    for (index in 0 until placeArray.length()) {
      val place = placeArray.getJSONObject(index)
      val regionId = place.getString("regionId")
      // Throws NoSuchElementException when a place names a region not in the catalog, which fails
      // the whole parse.
      val regionName = regions.first { it.id == regionId }.name
      // isNull is true for both an explicit JSON null and an absent key, so either gives a place
      // with no city.
      placeEntries += Entry(place.getString("id"), place.getString("name"), Kind.PLACE, regionId, if (place.isNull("cityId")) null else place.getString("cityId"), regionName, latitude = place.getDouble("latitude"), longitude = place.getDouble("longitude"), description = place.getString("description"), info = parseInfo(place))
    }
    val outlines = buildList {
      val outlineArray = geo.getJSONArray("outlines")
      for (outlineIndex in 0 until outlineArray.length()) {
        val outline = outlineArray.getJSONObject(outlineIndex)
        val rings = outline.getJSONArray("rings")
        add(Outline(outline.getString("regionId"), (0 until rings.length()).map { ringIndex ->
          val ring = rings.getJSONArray(ringIndex)
          (0 until ring.length()).map { pointIndex ->
            val point = ring.getJSONArray(pointIndex)
            // Each point keeps the stored order of the pair, first value then second.
            point.getDouble(0) to point.getDouble(1)
          }
        }))
      }
    }
    // A missing or malformed achievements file yields null, so there are no achievements and its
    // version string is empty.
    val achievementSource = runCatching { JSONObject(asset("achievements.json")) }.getOrNull()
    val achievements = achievementSource?.let { source -> parseAchievements(source, placeEntries.map { it.id }.toSet(), regions.map { it.id }.toSet()) }.orEmpty()
    // The lists are sorted only here, after the place loop has used the unsorted regions list for
    // lookups.
    return AppData(Catalog(regions.sortedBy { it.name }, cityEntries.sortedBy { it.name }, placeEntries.sortedBy { it.name }, achievements), outlines, catalog.getString("sourceVersion"), places.getString("catalogVersion"), details.getString("catalogVersion"), achievementSource?.optString("catalogVersion").orEmpty())
  }

  /**
   * optString would turn an explicit JSON null into the text "null", so a null value is mapped to
   * an empty string instead.
   */
  private fun JSONObject.parseText(key: String): String =
    if (isNull(key)) "" else optString(key)

  private fun parseInfo(details: JSONObject?): EntryInfo {
    // Null details come from entries with no details object and give all defaults.
    if (details == null) return EntryInfo()
    val facts = details.optJSONArray("facts") ?: JSONArray()
    val photos = details.optJSONArray("photos")?.let { array ->
      (0 until array.length()).map { index ->
        val photo = array.getJSONObject(index)
        EntryPhotoInfo(
          url = photo.getString("url"),
          caption = photo.optString("caption"),
          sourceUrl = photo.optString("sourceUrl"),
          credit = photo.optString("credit"),
        )
      }
    }
    return EntryInfo(
      sourceUrl = details.optString("sourceUrl"),
      sourceName = details.optString("sourceName"),
      photoUrl = details.optString("photoUrl"),
      photoCaption = details.optString("photoCaption"),
      population = if (details.isNull("population")) null else details.getLong("population"),
      populationDate = details.optString("populationDate"),
      populationSourceUrl = details.optString("populationSourceUrl"),
      facts = (0 until facts.length()).map { facts.getString(it) },
      yandexReviewsUrl = details.optString("yandexReviewsUrl"),
      yandexRating = if (details.isNull("yandexRating")) null else details.getDouble("yandexRating"),
      yandexRatingCount = if (details.isNull("yandexRatingCount")) null else details.getLong("yandexRatingCount"),
      yandexReviewCount = if (details.isNull("yandexReviewCount")) null else details.getLong("yandexReviewCount"),
      yandexCheckedAt = details.optString("yandexCheckedAt"),
      yandexNote = details.optString("yandexNote"),
      photos = photos,
      areaKm2 = if (details.isNull("areaKm2")) null else details.getDouble("areaKm2"),
      utcOffset = details.parseText("utcOffset"),
      founded = details.parseText("founded"),
      populationYear = if (details.isNull("populationYear")) null else details.optInt("populationYear"),
      populationSource = details.parseText("populationSource"),
      season = details.parseText("season"),
      duration = details.parseText("duration"),
      entryMode = details.parseText("entry"),
      tier = details.optInt("tier", 0),
      authorChoice = details.optBoolean("authorChoice", false),
      userSuggested = details.optBoolean("userSuggested", false),
      suggestedBy = details.parseText("suggestedBy"),
      authorNote = details.parseText("authorNote"),
    )
  }

  // An achievement that fails any validation check is skipped whole.
  internal fun parseAchievements(file: JSONObject, places: Set<String>, regions: Set<String>): List<Achievement> {
    // A missing schemaVersion reads as 0, so only files that declare version 1 yield achievements.
    if (file.optInt("schemaVersion") != 1) return emptyList()
    val array = file.optJSONArray("achievements") ?: return emptyList()
    val ids = linkedSetOf<String>()
    val result = mutableListOf<Achievement>()
    for (index in 0 until array.length()) {
      val item = array.optJSONObject(index) ?: continue
      val rule = item.optJSONObject("rule") ?: continue
      val placesRule = rule.optString("type") == "visit-any"
      if (!placesRule && rule.optString("type") != "regions-in-set") continue
      val targetArray = rule.optJSONArray(if (placesRule) "placeIds" else "regionIds") ?: continue
      // distinct drops repeated ids, so targets.size counts unique places or regions for the tier
      // limit below.
      val targets = (0 until targetArray.length()).map(targetArray::optString).distinct()
      val valid = if (placesRule) places else regions
      val id = item.optString("id")
      val title = item.optString("title")
      // An id is recorded only after every check passes, so an invalid item does not stop a later
      // valid one with the same id; of two valid items with one id, the first wins.
      if (
        id.isBlank() || id in ids || title.isBlank() || targets.isEmpty() ||
        targets.any { it !in valid }
      ) continue
      val tiersJson = item.optJSONArray("tiers") ?: continue
      val tiers = buildList {
        for (tierIndex in 0 until tiersJson.length()) {
          val tier = tiersJson.optJSONObject(tierIndex) ?: continue
          // A tier without "required" reads 0 and then fails the range check below.
          add(AchievementTier(tier.optString("level"), tier.optInt("required")))
        }
      }
      // Each tier needs a known level, a count within 1..targets.size and a count above the
      // previous tier's; with 5 targets, 1, 3, 5 passes, while 1, 1 or a 6 rejects the
      // achievement.
      if (tiers.isEmpty() || tiers.withIndex().any { (tierIndex, tier) ->
          tier.level !in achievementLevels ||
            tier.required !in 1..targets.size ||
            tierIndex > 0 && tier.required <= tiers[tierIndex - 1].required
        }) continue
      ids += id
      result += Achievement(
        id,
        title,
        item.optString("description"),
        item.optString("icon"),
        item.optString("group", "thematic"),
        placesRule,
        targets,
        tiers,
      )
    }
    return result
  }
}
