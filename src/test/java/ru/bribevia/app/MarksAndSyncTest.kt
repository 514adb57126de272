/*
 * Checks the bundled catalog's set operations, achievement progress, mergeDownloaded and the two
 * stores that keep their state in the preferences file "account-1". Every expected set is spelled
 * out by id, so a change to the bundled tree of regions, cities and places, or to an achievement's
 * targets, can fail these tests even when the code is unchanged. Persistence is checked by
 * building a second store over the same preferences and reading back what the first one wrote.
 */
package ru.bribevia.app

import android.content.Context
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

/** Visits and their children, achievement progress, the sync queues and the replay of local changes over the server's state. */
@RunWith(RobolectricTestRunner::class)
class MarksAndSyncTest {
    private val context = RuntimeEnvironment.getApplication()
    private val catalog = CatalogLoader.bundled(context).catalog
    private val prefs = context.getSharedPreferences("account-1", Context.MODE_PRIVATE)
    /**
     * first throws NoSuchElementException when the id is not in the bundled catalog, so a renamed
     * id fails the test at this lookup.
     */
    private fun entry(id: String) = catalog.all.first { it.id == id }
    private fun event(id: String, visited: Boolean) = VisitEvent.create(entry(id), visited)

    @Test
    fun visitedMarksParentsAndRemoveDropsChildren() {
        // visited adds each known id's ancestors: place-rostov-kremlin brings rostov76 and RU76,
        // place-sviyazhsk brings only RU16, and novgor53 brings RU53. The unknown "gone" is kept
        // as given, and RU39 alone gains nothing.
        assertEquals(setOf("place-rostov-kremlin", "rostov76", "RU76", "place-sviyazhsk", "RU16", "novgor53", "RU53", "gone"),
            catalog.visited(setOf("place-rostov-kremlin", "place-sviyazhsk", "novgor53", "gone")))
        assertEquals(setOf("RU39"), catalog.visited(setOf("RU39")))
        val manual = setOf("RU33", "vladim33", "suzdal33", "place-golden-gate", "place-suzdal-kremlin", "RU76", "yarosl76", "place-ilya-prorok", "place-rostov-kremlin")
        // remove drops the entry and every descendant: removing RU33 takes its two cities and
        // their places but leaves every Ярославль id.
        assertEquals(setOf("RU76", "yarosl76", "place-ilya-prorok", "place-rostov-kremlin"), catalog.remove(manual, entry("RU33")))
        // Removing a city drops its place place-ilya-prorok but not its region RU76.
        assertEquals(manual - "yarosl76" - "place-ilya-prorok", catalog.remove(manual, entry("yarosl76")))
        assertEquals(manual - "place-golden-gate", catalog.remove(manual, entry("place-golden-gate")))
        // A region stays visited through a child marked elsewhere.
        assertTrue("RU76" in catalog.visited(catalog.remove(setOf("yarosl76", "place-rostov-kremlin"), entry("yarosl76"))))
    }

    @Test
    fun progressCountsTargetsAndClimbsTiers() {
        val kremlins = catalog.achievements.first { it.id == "kremlins" } // tiers 1, 3, 5 of 5 places
        val none = kremlins.progress(setOf("RU76", "place-ilya-prorok"))
        // With no target marked, reached is -1 and left is 1, the count still needed for the first
        // tier of 1.
        assertEquals(listOf(0, 5, -1, 1), listOf(none.done, none.total, none.reached, none.left))
        assertFalse(none.unlocked)
        val three = kremlins.progress(setOf("place-rostov-kremlin", "place-uglich-kremlin", "place-kazan-kremlin"))
        // Three of five reach the second tier (index 1), and two more are needed for the gold tier
        // of 5.
        assertEquals(listOf(3, 1, 2), listOf(three.done, three.reached, three.left))
        assertEquals("gold", three.next!!.level)
        val all = kremlins.progress(kremlins.targets.toSet())
        // At the top tier nothing is left and next is null.
        assertEquals(listOf(2, 0), listOf(all.reached, all.left))
        assertNull(all.next)
        // Regions count through marked places: one Ярославль place gives the bronze tier.
        val central = catalog.achievements.first { it.id == "central-district" }
        // progress counts regions here, so the place is first passed through visited to bring in
        // RU76; done 1 of 2 already meets the first tier.
        val viaPlace = central.progress(catalog.visited(setOf("place-rostov-kremlin")))
        assertEquals(listOf(1, 2, 0), listOf(viaPlace.done, viaPlace.total, viaPlace.reached))
        assertTrue(viaPlace.unlocked)
    }

    @Test
    fun mergeDownloadedReplaysPendingEventsInOrder() {
        val remote = setOf("vladim33", "place-golden-gate", "place-vladimir-uspensky", "RU16")
        val pending = listOf(
            event("vladim33", false), // drops the city and its places, even the server's
            event("RU16", false),
            event("RU16", true), // a later event wins
            event("kazan016", true),
            VisitEvent("e1", "city", "gone", false),
        )
        // The local murom033 is kept beside the remote set, then the events are replayed in list
        // order. Removing vladim33 takes its places out of the remote set, and RU16 ends visited
        // because its last event sets it. kazan016 is added, and gone, removed by the last event,
        // does not return.
        assertEquals(setOf("RU16", "kazan016", "murom033"), mergeDownloaded(catalog, remote, setOf("murom033", "gone"), pending))
    }

    @Test
    fun syncStoreQueuesSavesAcknowledgesAndAdaptsToANewCatalog() {
        val store = SyncStore(prefs, "1:1")
        // A fresh store has no visits, no queue, is not initialized and reports the version it was
        // built with.
        assertEquals(listOf(emptySet<String>(), emptyList<VisitEvent>(), false, "1:1"), listOf(store.visits(), store.queue(), store.initialized(), store.version()))
        val a = event("yarosl76", true); val b = event("place-sviyazhsk", true); val c = VisitEvent("e3", "city", "old-city", false)
        store.save(setOf("yarosl76"), listOf(a, b))
        // Only a save with download = true sets initialized; this save without it leaves it false.
        assertFalse(store.initialized())
        store.save(setOf("yarosl76", "place-sviyazhsk", "old-city"), listOf(c), download = true, favorites = setOf("RU39"))
        // Saves append to the queue, and a new store over the same preferences reads all three
        // events back.
        assertEquals(listOf(a, b, c), SyncStore(prefs, "1:1").queue())
        assertTrue(store.initialized())
        assertEquals(setOf("RU39"), store.favorites())
        // acknowledge removes events by id and ignores ids it does not hold.
        store.acknowledge(setOf(a.id, "unknown"))
        assertEquals(listOf(b, c), store.queue())
        // Same version: nothing dropped.
        store.adaptCatalog(catalog)
        assertEquals(setOf("yarosl76", "place-sviyazhsk", "old-city"), store.visits())
        // A new catalog version keeps only the ids it still holds.
        val next = SyncStore(prefs, "2:1")
        // A store built with a new version still reports the stored one until adaptCatalog runs.
        assertEquals("1:1", next.version())
        next.adaptCatalog(catalog)
        // adaptCatalog drops old-city, which the catalog lacks, together with its queued event c,
        // then records 2:1.
        assertEquals(listOf(setOf("yarosl76", "place-sviyazhsk"), listOf(b), "2:1"), listOf(next.visits(), next.queue(), next.version()))
    }

    @Test
    fun markStoreAcceptReplaysLaterChangesOrKeepsTheQueue() {
        val marks = MarkStore(prefs, catalog)
        marks.change(entry("RU39"), "favorite", true)
        marks.change(entry("kazan016"), "wishlist", true)
        // This snapshot of the two queued events stands for the batch sent to the server.
        val batch = marks.queue()
        marks.change(entry("place-sviyazhsk"), "favorite", false) // queued while the batch was out
        marks.change(entry("murom033"), "wishlist", true)
        // Builds a server reply: the accepted and duplicate event ids, plus the server's own
        // favourite and wishlist sets.
        fun result(accepted: List<String>, duplicate: List<String>) = JSONObject()
            .put("accepted_event_ids", JSONArray(accepted)).put("duplicate_event_ids", JSONArray(duplicate))
            .put("favorite_ids", JSONArray(listOf("RU39", "place-sviyazhsk"))).put("wishlist_ids", JSONArray(listOf("kazan016")))
        val ids = batch.map { it.getString("event_id") }
        // A reply that accounts for only one of the batch's two events makes accept throw, and all
        // four events stay queued.
        assertThrows(IllegalStateException::class.java) { marks.accept(result(ids.take(1), emptyList()), batch) }
        assertEquals(4, marks.queue().size)
        // With the second event reported as a duplicate, the whole batch is settled. The server's
        // sets are taken and the two later changes replayed over them, so place-sviyazhsk leaves
        // the favourites and murom033 joins the wishlist; only those two stay queued.
        marks.accept(result(ids.take(1), ids.drop(1)), batch)
        assertEquals(setOf("RU39") to setOf("kazan016", "murom033"), marks.ids("favorite") to marks.ids("wishlist"))
        assertEquals(listOf("place-sviyazhsk", "murom033"), marks.queue().map { it.getString("object_id") })
        // The account store reads the same favourites.
        assertEquals(setOf("RU39"), SyncStore(prefs, "1:1").favorites())
    }
}
