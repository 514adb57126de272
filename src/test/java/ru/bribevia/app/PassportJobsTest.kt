/*
 * Runs the app through GuestHarness helpers, starting it with given visited ids, and checks the
 * passport, the shared picture and the map by what they show and draw. The share test follows the
 * chooser intent the app starts to the PNG it wrote under the cache's share folder. The map test
 * counts pixels of exact palette colours, so it depends on the colours' values rather than on
 * shapes.
 */
package ru.bribevia.app

import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Passport tab, sharing the passport picture and the map tab. */
class PassportJobsTest : GuestHarness() {
    @Test
    fun passportCountsMarksStampsAndFavourites() {
        // commit writes the favourites synchronously, so they are in place before start launches
        // the app.
        travel.edit().putStringSet("favorites", setOf("kazan016")).commit()
        start(visited = setOf("place-kazan-kremlin", "yarosl76"))
        bar("Паспорт")
        see("Путешественник", "2 штампов регионов · 3 из 4 марок", "Рейтинг путешественников", "Войти или создать аккаунт", "3 из 4")
        scrollTo("получено: Бронза")
        scrollClick("Кремли")
        rule.onNodeWithTag("achievement-kremlins").assertExists()
        click("Закрыть")
        scrollTo("Федеральные округа")
        click("Федеральные округа")
        scrollTo("Северо-Западный федеральный округ")
        see("Центральный федеральный округ", "1 / 2", "0 / 2")
        assertFalse(shows("1 / 8"))
        scrollTo("Мои любимые")
        see("Штампы регионов", "2 из 5", "Казань")
        click("Республика Татарстан")
        see("РЕГИОН", "ГОРОДА РЕГИОНА", "1 / 2")
    }

    @Test
    fun passportPictureIsSharedThroughFileProvider() {
        start(visited = setOf("yarosl76"))
        bar("Паспорт")
        click("Мои марки")
        until { runCatching { node("Share").assertIsEnabled() }.isSuccess }
        click("Share")
        // The app starts a chooser; the send intent sits inside it under EXTRA_INTENT.
        val send = shadowOf(context as Application).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("ru.bribevia.app.share", uri.authority)
        // The content URI's last segment names the file in cacheDir/share, which is decoded to
        // check its 1080 by 1350 size.
        val png = File(context.cacheDir, "share/${uri.lastPathSegment}").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(1080 to 1350, png.width to png.height)
    }

    @Test
    fun mapShowsVisitedRegionsDotsZoomAndReset() {
        // Only pixels exactly equal to the colour's ARGB value are counted, so blended edge pixels
        // are left out.
        fun count(color: Color) = screen().let { bmp -> IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) } }.count { it == color.toArgb() }
        start(visited = setOf("place-kazan-kremlin"))
        bar("Карта")
        see("Карта путешествий", "масштаб двумя пальцами")
        assertTrue(count(Oyr.taiga) > 0)
        val places = count(Oyr.cinnabar)
        top("Места")
        // Switching the top toggle to Места draws fewer cinnabar pixels than the first view did.
        assertTrue(count(Oyr.cinnabar) < places)
        val plain = screen()
        click("+")
        assertFalse(screen().sameAs(plain))
        click("Сброс")
        // sameAs compares every pixel, so reset must restore the unzoomed picture exactly.
        assertTrue(screen().sameAs(plain))
        top("Регионы")
        assertEquals(0, count(Oyr.taiga))
    }
}
