/*
 * Keeps a catalog package cached on disk and refreshes it from the API when the published revision
 * changes. refresh fetches a manifest and returns null, downloading nothing, if the cached text
 * hashes to the manifest revision and still decodes. Otherwise it fetches the package, checks its
 * revision, hash, byte size and version, writes it atomically and returns the parsed data. read
 * returns the cached package decoded, or null on any failure. Both paths go through decode, so a
 * package is only stored or returned after its structural checks pass.
 */
package ru.bribevia.app

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CatalogCache(context: Context, private val api: TravelApi = ApiClient()) {
    private val file = AtomicFile(File(context.filesDir, "catalog-package.json"))
    /**
     * A missing file and an unreadable file both give null, so callers treat them alike.
     */
    private fun text() = runCatching { file.openRead().bufferedReader().use { it.readText() } }.getOrNull()

    fun read() = text()?.let { runCatching { decode(it) }.getOrNull() }

    suspend fun refresh(): AppData? {
        val manifest = api.request("catalog/version")
        require(manifest.getInt("schema_version") == 1) { "Неподдерживаемый формат каталога" }
        val revision = manifest.getString("revision")
        // The revision must look like lowercase SHA-256 hex, and the declared size must be from 1
        // to 12,000,000 bytes.
        require(revision.matches(Regex("[a-f0-9]{64}")) && manifest.getLong("bytes") in 1..12_000_000L) { "Некорректный размер или версия каталога" }
        val current = withContext(Dispatchers.IO) { text() }
        // The cached package already matches the published revision and is valid: nothing to download.
        if (current != null && withContext(Dispatchers.IO) { sha256(current) == revision && runCatching { decode(current) }.isSuccess }) return null

        val data = api.request("catalog/data")
        val json = data.getString("package_json")
        return withContext(Dispatchers.IO) {
            // The revision doubles as the hash of the package text, so a mismatch aborts before
            // anything is written.
            require(data.getString("revision") == revision && sha256(json) == revision) { "Каталог изменился во время загрузки. Повторим при следующем запуске." }
            // Size is counted in UTF-8 bytes, not characters: ten Cyrillic letters count as 20
            // bytes.
            require(json.toByteArray(Charsets.UTF_8).size.toLong() == manifest.getLong("bytes")) { "Неполный файл каталога" }
            val parsed = decode(json)
            // The manifest version must read "classifier:places", for example "3:7".
            require("${parsed.classifierVersion}:${parsed.placesVersion}" == manifest.getString("version")) { "Версия пакета не совпадает с описанием" }
            var output: FileOutputStream? = null
            // failWrite discards the partial write so the previous cached package stays readable,
            // and the exception is rethrown.
            try { output = file.startWrite(); output.write(json.toByteArray(Charsets.UTF_8)); file.finishWrite(output) } catch (e: Exception) { file.failWrite(output); throw e }
            parsed
        }
    }

    companion object {
        /**
         * Two lowercase hex digits per byte give the 64 characters checked in refresh.
         */
        fun sha256(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        fun decode(json: String): AppData {
            val root = JSONObject(json); require(root.getInt("schema_version") == 1); val files = root.getJSONObject("files")
            // The parser looks each file up by name and gets that entry of "files" back as JSON
            // text.
            val data = CatalogLoader.parse { files.getJSONObject(it).toString() }; val catalog = data.catalog
            require(catalog.regions.isNotEmpty() && catalog.cities.isNotEmpty())
            Kind.entries.forEach { kind ->
                val entries = catalog.entries(kind)
                require(entries.all { it.id.isNotBlank() && it.name.isNotBlank() })
                // IDs need only be unique within each kind; the check after the city links keeps
                // place IDs apart from region and city IDs.
                require(entries.map { it.id }.distinct().size == entries.size) { "Повторяющиеся ID в каталоге" }
            }
            val regions = catalog.regions.map { it.id }.toSet(); val cities = catalog.cities.associateBy { it.id }
            require(catalog.cities.all { it.regionId in regions })
            // A place's city, when set, must exist and belong to the same region.
            require(catalog.places.all { it.regionId in regions && (it.cityId == null || cities[it.cityId]?.regionId == it.regionId) }) { "Неверные связи мест" }
            require(catalog.places.none { it.id in regions || it.id in cities })
            // Missing coordinates pass, while present ones must be finite and in range.
            require(catalog.all.all { place -> place.latitude?.let { it.isFinite() && it in -90.0..90.0 } != false && place.longitude?.let { it.isFinite() && it in -180.0..180.0 } != false })
            val packaged = files.getJSONObject("catalog.json")
            require(packaged.getInt("regionCount") == catalog.regions.size)
            require(packaged.getInt("cityCount") == catalog.cities.size)
            require(files.getJSONObject("places.json").getInt("placeCount") == catalog.places.size)
            val packagedRegions = packaged.getJSONArray("regions")
            for (regionIndex in 0 until packagedRegions.length()) {
                val region = packagedRegions.getJSONObject(regionIndex)
                val packagedCities = region.getJSONArray("cities")
                for (cityIndex in 0 until packagedCities.length()) require(packagedCities.getJSONObject(cityIndex).getString("regionId") == region.getString("id"))
            }
            require(data.classifierVersion.isNotBlank() && data.placesVersion.isNotBlank() && data.detailsVersion.isNotBlank())
            return data
        }
    }
}
