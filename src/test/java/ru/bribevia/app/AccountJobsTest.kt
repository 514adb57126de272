package ru.bribevia.app

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The catalog from the server, the account, the first sign-in import and sync. */
class AccountJobsTest : ServerJobs() {

    /** Catalog refresh: the stub's package (one more place, photos) replaces the bundled catalog at start; "Синхронизировать" finds it current. */
    @Test
    fun catalogRefreshesFromServer() {
        start()
        click("Места 0/13")
        click("Спасо-Преображенский монастырь")
        // The photo from the package's media, decoded: the image fills its 190 dp box (the placeholder icon is 40 dp).
        assertTrue(until { rule.onAllNodes(hasContentDescription("Фото: Спасо-Преображенский монастырь")).fetchSemanticsNodes().any { it.size.height > 300 } })
        click("Закрыть")
        assertTrue(File(context.filesDir, "catalog-package.json").length() > 0)
        click("О приложении")
        waitFor(hasText("Мест в каталоге: 30"))
        waitFor(hasText("Каталоги обновлены"))
        click("Синхронизировать")
        waitFor(hasText("Каталоги актуальны"))
    }

    /** Account: register, log out, a wrong password gets the app's text, sign in again. */
    @Test
    fun registerLogOutAndSignIn() {
        val email = unique("account") + "@example.ru"
        val nick = unique("Путник")
        start()
        openSignIn()
        register(email, nick)
        importAnswer("Получить")
        click("О приложении")
        waitFor(hasText("Аккаунт: $nick"))
        click("Выйти")
        waitFor(hasText("Вы вышли из аккаунта. Его отметки и очередь сохранены отдельно."))
        waitGone(hasText("Аккаунт: $nick"))
        click("Войти")
        click("Готово")
        signIn(email, "неверный-пароль")
        waitFor(hasText("Неверная почта или пароль."))
        signIn(email)
        importAnswer("Получить")
        click("О приложении")
        waitFor(hasText("Аккаунт: $nick"))
    }

    /** First sign-in import: on the first sign-in "Оставить локальные" carries the guest's marks into the account and on to the server. */
    @Test
    fun firstSignInKeepsGuestMarks() {
        val nick = unique("Гость")
        val otherToken = otherTraveller(unique("Свидетель"))
        start()
        visitBox("Новгородская область").performClick()
        openSignIn()
        register(unique("import") + "@example.ru", nick)
        importAnswer("Оставить локальные")
        visitBox("Новгородская область").assertIsOn()
        assertEquals(1, leaderRow(otherToken, nick)?.getInt("visited"))
    }

    /** Sync: a visit and a favourite made while signed in reach the server on sync, stay apart from the guest's after logout and come back on another device. */
    @Test
    fun marksSyncAndComeBack() {
        val email = unique("sync") + "@example.ru"
        start().use {
            openSignIn()
            register(email, unique("Ходок"))
            importAnswer("Получить")
            visitBox("Владимирская область").performClick()
            click("Ярославская область")
            click("♡ В любимые")
            waitFor(hasText("♥ В любимых"))
            click("Закрыть")
            click("О приложении")
            waitFor(hasText("Ожидают отправки: 2"))
            click("Синхронизировать")
            waitFor(hasText("Ожидают отправки: 0"))
            click("Выйти")
            waitFor(hasText("Вы вышли из аккаунта. Его отметки и очередь сохранены отдельно."))
            // The guest's own marks are back: the account's visit stays with the account.
            visitBox("Владимирская область").assertIsOff()
        }
        // Another device: nothing of the account is left locally.
        File(context.dataDir, "shared_prefs").list().orEmpty().forEach { context.deleteSharedPreferences(it.removeSuffix(".xml")) }
        start()
        visitBox("Владимирская область").assertIsOff()
        openSignIn()
        signIn(email)
        importAnswer("Получить")
        visitBox("Владимирская область").assertIsOn()
        waitFor(hasContentDescription("Убрать из любимых") and hasParent(hasText("Ярославская область")))
    }

    /** Ratings: the ratings are the server's count of two accounts' marks; hiding the nickname and choosing a region go to the server. */
    @Test
    fun ratingsFromTwoAccounts() {
        val nick = unique("Я")
        val other = unique("Соперник")
        val otherToken = otherTraveller(other, "city" to "kalini39", "city" to "vladim33", "city" to "novgor53")
        start()
        openSignIn()
        register(unique("ratings") + "@example.ru", nick)
        importAnswer("Получить")
        visitBox("Ярославская область").performClick()
        syncNow()
        assertEquals(1, leaderRow(otherToken, nick)?.getInt("visited"))
        tab("Паспорт")
        scrollTo("Рейтинг путешественников")
        waitFor(hasText("Вы · $nick"))
        waitFor(hasText("3") and hasAnySibling(hasText(other)))
        click("Скрыть ник от других участников")
        waitFor(hasText("Показать ник в рейтинге"))
        assertEquals(null, leaderRow(otherToken, nick))
        scrollTo("Знаток региона")
        click("Выберите регион")
        click("Калининградская область", inDialog = true)
        scrollTo("Калининградская область: всего городов 2")
        waitFor(hasText("1 из 2") and hasAnySibling(hasText(other)))
    }
}
