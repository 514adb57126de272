/*
 * Drives the running app through GuestHarness helpers to check visit marks, the favourite and
 * wishlist toggles, a city's and a place's entry card, and an achievement's dialog. Each test
 * starts the activity with start(), taps by visible text and calls settle() after taps that change
 * state. It reads the outcome both from the screen and from the "travel" preferences via marks(),
 * whose sets hold entry ids such as kazan016.
 */
package ru.bribevia.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Visit marks, favourites and wishlist, the entry card and the achievement dialog. */
class CardJobsTest : GuestHarness() {
    @Test
    fun visitMarksAtOnceUnmarkingAsksAndDropsChildren() {
        start()
        kind("Города")
        // Marking a city takes effect at once, with no dialog, and lands under the "visited" key.
        checkbox("Казань").performClick()
        settle()
        checkbox("Казань").assertIsOn()
        assertEquals(setOf("kazan016"), marks("visited"))
        kind("Регионы")
        // The region's box is on although only kazan016 is stored. Unticking it asks first:
        // "Оставить" leaves the set unchanged, while "Убрать" clears the city along with the
        // region.
        checkbox("Республика Татарстан").assertIsOn().performClick()
        settle()
        see("Убрать «Республика Татарстан» из списка посещённых?")
        click("Оставить")
        assertEquals(setOf("kazan016"), marks("visited"))
        checkbox("Республика Татарстан").performClick()
        settle()
        click("Убрать")
        assertEquals(emptySet<String>(), marks("visited"))
        checkbox("Республика Татарстан").assertIsOff()
    }

    @Test
    fun favouriteAndWishlistFromListAndCard() {
        start()
        kind("Города")
        // The heart icon is found by its content description under the row whose text is Казань,
        // since every row has its own.
        rule.onNode(hasContentDescription("В любимые") and hasParent(hasText("Казань"))).performClick()
        settle()
        assertEquals(setOf("kazan016"), marks("favorites"))
        click("Казань")
        see("♥ В любимых")
        // scrollClick takes the last matching node and scrolls it into view before the tap.
        scrollClick("☆ Хочу посетить")
        see("★ В планах")
        assertEquals(setOf("kazan016"), marks("wishlist"))
        scrollClick("★ В планах")
        assertEquals(emptySet<String>(), marks("wishlist"))
        // The wishlist mark is set again before closing, so the Казань row must afterwards show
        // the "Убрать из планов" icon.
        scrollClick("☆ Хочу посетить")
        click("Закрыть")
        rule.onNode(hasContentDescription("Убрать из планов") and hasParent(hasText("Казань"))).assertExists()
        bar("Паспорт")
        scrollTo("Мои любимые")
        see("Казань")
    }

    @Test
    fun cityCardShowsItsPartsSharesAndOpensNearby() {
        start()
        kind("Города")
        click("Казань")
        see("ГОРОД", "Казань", "Республика Татарстан · Столица региона", "НЕ ОТМЕЧЕНО", "Фото: Казань", "Республика Татарстан ›", "ФАКТЫ", "ЧТО ПОСМОТРЕТЬ", "ИСТОЧНИКИ", "Отметить посещение")
        rule.onNode(hasContentDescription("Поделиться ссылкой на карточку")).performClick()
        // The started activity carries the real share intent in EXTRA_INTENT, as a chooser intent
        // does. Its text must end with the card's /s/city/<id> path.
        val share = shadowOf(context as Application).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/s/city/kazan016"))
        scrollClick("Казанский кремль")
        see("МЕСТО", "Казанский кремль", "СЧИТАЕТСЯ В МАРКАХ", "Кремли", "Наследие ЮНЕСКО")
        click("Закрыть")
        rule.onNodeWithTag("entry-details").assertDoesNotExist()
    }

    @Test
    fun achievementDialogShowsTiersProgressAndOpensTargets() {
        // One kremlin is preset as visited. That gives the "1 / 5" count, and with "Ещё 2 места"
        // it puts Серебро at 3 places.
        start(visited = setOf("place-kazan-kremlin"))
        kind("Места")
        click("Казанский кремль")
        scrollClick("Кремли")
        rule.onNodeWithTag("achievement-kremlins").assertExists()
        see("ТЕМАТИЧЕСКИЕ", "Бронза", "Серебро", "Золото", "Ещё 2 места до уровня «Серебро»", "ЧТО ВХОДИТ · 1 / 5", "Суздальский кремль")
        // Opening a target closes the achievement dialog and opens that place's card.
        scrollClick("Суздальский кремль")
        rule.onNodeWithTag("achievement-kremlins").assertDoesNotExist()
        see("★ Суздальский кремль", "Владимирская область", "НЕ ОТМЕЧЕНО")
    }
}
