/*
 * Runs the app from launch through GuestHarness to check which catalog it shows and the update
 * prompt. It also covers the list's kind tabs, search and filters, deep links, and the About
 * sheet. Two tests write catalog-package.json themselves and point the bribevia.server property
 * elsewhere, and start(server = false) waits for neither the prompt nor a download. serverBack
 * restores the property after every test. Intents the app starts are read through started, which
 * yields the next one on each read.
 */
package ru.bribevia.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.platform.app.InstrumentationRegistry
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Start, update prompt, lists by kind, deep link and About. */
class GuestJobsTest : GuestHarness() {
    /**
     * A getter, so each use takes the next started activity from the shadow application's queue
     * rather than one saved earlier.
     */
    private val started get() = shadowOf(context as Application).nextStartedActivity

    /**
     * Runs after each test, so a test that redirected the server leaves StubServer.origin in place
     * for the next one.
     */
    @After
    fun serverBack() { System.setProperty("bribevia.server", StubServer.origin) }

    /** Writes the bundled catalog, with Свияжск renamed, as the cached package; no server to replace it. */
    @Test
    fun cachedPackageWinsOverBundledCatalog() {
        System.setProperty("bribevia.server", "http://127.0.0.1:9")
        val files = JSONObject()
        listOf("catalog.json", "details.json", "geo.json", "places.json", "achievements.json").forEach { name ->
            files.put(name, JSONObject(context.assets.open(name).bufferedReader().use { it.readText() }))
        }
        val places = files.getJSONObject("places.json").getJSONArray("places")
        (0 until places.length()).map(places::getJSONObject).first { it.getString("id") == "place-sviyazhsk" }.put("name", "Свияжск из кэша")
        // The file is written before start, in the same schema_version 1 plus "files" shape that
        // CatalogPackageTest passes to CatalogCache.decode.
        File(context.filesDir, "catalog-package.json").writeText(JSONObject().put("schema_version", 1).put("files", files).toString())
        // server = false: start waits only for the list, not for the update prompt or a package
        // file.
        start(server = false)
        kind("Места")
        see("Свияжск из кэша", "Казанский кремль")
        // shows matches whole texts, so the plain name Свияжск must be gone while the renamed one
        // is present.
        assertFalse(shows("Свияжск"))
    }

    @Test
    fun brokenCachedPackageFallsBackToBundledCatalog() {
        System.setProperty("bribevia.server", "http://127.0.0.1:9")
        // A package whose "files" object is empty; the app must still show the bundled regions and
        // no catalog error.
        File(context.filesDir, "catalog-package.json").writeText("{\"schema_version\":1,\"files\":{}}")
        start(server = false)
        see("Республика Татарстан", "Ярославская область")
        assertFalse(showsPart("Ошибка каталога"))
    }

    @Test
    fun newerReleaseOffersApkInBrowser() {
        // later = false leaves the update prompt open for the download check.
        start(later = false)
        see("Доступна версия 1.13.0", "Позже")
        click("Скачать APK")
        val view = started
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://app.example/api/public/updates/app-1.13.0-build-11300.apk", view.dataString)
        // The prompt closes once the APK link is handed over as an ACTION_VIEW intent.
        assertFalse(shows("Доступна версия 1.13.0"))
    }

    @Test
    fun listsByKindSearchFilterAndOpenTheEntryCard() {
        start(visited = setOf("kazan016"))
        // With kazan016 preset, Города counts 1 and so does Регионы, through the city's region.
        see("Регионы 1/5", "Города 1/12", "Места 0/13", "Республика Татарстан", "Ярославская область")
        kind("Города")
        // The city list starts with the larger cities only, and 2 of the 12 are left to search.
        see("Казань", "Великий Новгород", "Показаны крупные города. Ещё 2 найдутся через поиск.")
        assertFalse(shows("Старая Русса") || shows("Казанский кремль"))
        // Sets the query through the SetText semantics action. The lowercase "русс" must still
        // find Старая Русса, so the search ignores case.
        rule.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("русс")) }
        settle()
        see("Старая Русса")
        assertFalse(shows("Казань"))
        // ✕ clears the query before the Посещённые filter is tried.
        click("✕")
        click("Посещённые")
        see("Казань")
        assertFalse(shows("Великий Новгород"))
        click("Все")
        kind("Места")
        click("Свияжск")
        rule.onNodeWithTag("entry-details").assertExists()
        see("МЕСТО", "Республика Татарстан")
    }

    @Test
    fun deepLinkOpensItsCardAtStartAndOnNewIntent() {
        // An unknown city id in the link gives the not-found message instead of a card.
        start(link = "https://bribevia.ru/s/city/nowhere0")
        see("Место не найдено")
        click("Ок")
        assertFalse(shows("Место не найдено"))
        // The second link reaches the running activity through onNewIntent rather than a new
        // launch.
        scenario.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse("https://bribevia.ru/s/city/kazan016")))
        }
        settle()
        rule.onNodeWithTag("entry-details").assertExists()
        see("ГОРОД", "Республика Татарстан · Столица региона")
    }

    @Test
    fun aboutShowsCountGroupingSiteAndAccountSettings() {
        start()
        top("О приложении")
        see("Мест в каталоге: ${CatalogCache(context).read()!!.catalog.all.size}", "Синхронизация с сервером", "Синхронизировать")
        // Clicks the first toggle beside the grouping label; the choice is saved at once as
        // group_cities in display-settings.
        rule.onAllNodes(isToggleable() and hasAnySibling(hasText("Группировать города по регионам")))[0].performClick().assertIsOn()
        assertTrue(context.getSharedPreferences("display-settings", 0).getBoolean("group_cities", false))
        click("Готово")
        kind("Города")
        // Grouped, the largest cities (Казань) come before the next tier (Елабуга), not by name alone.
        assertTrue(texts().indexOf("Казань") < texts().indexOf("Елабуга"))
        top("О приложении")
        click("Сайт проекта")
        // The site link is also opened as a VIEW intent, read through started.
        assertEquals("https://travel.example/", started.dataString)
    }
}
