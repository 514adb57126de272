package ru.bribevia.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Drives MainActivity against the server stand-in as a user would: waits for background work
 * (network calls run on Dispatchers.IO), clicks, types. Accounts outlive a test, so each test
 * makes its own with [unique].
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
abstract class ServerJobs {
    @get:Rule
    val rule = MainThreadEffects(DialogLayout)

    init {
        StubServer.origin
    }

    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Starts the app, dismisses the stub's update prompt and waits for the server's catalog to be cached. */
    fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        click("Позже")
        check(until { File(context.filesDir, "catalog-package.json").exists() })
    }

    fun waitFor(matcher: SemanticsMatcher, seconds: Int = 30): SemanticsNodeInteraction {
        check(until(seconds) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }) { "not shown: ${matcher.description}; on screen: ${screen()}" }
        return rule.onAllNodes(matcher).onFirst()
    }

    private fun screen() = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString(" | ")

    fun waitGone(matcher: SemanticsMatcher) =
        check(until(30) { rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }) { "still shown: ${matcher.description}" }

    /**
     * Idles the main looper until [condition] holds; false after [seconds]. A composition's
     * coroutines resume on the test clock's dispatcher, so each round also moves the clock a frame.
     */
    fun until(seconds: Int = 30, condition: () -> Boolean): Boolean {
        repeat(seconds * 10) {
            rule.mainClock.advanceTimeByFrame()
            rule.waitForIdle()
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(100)
        }
        return false
    }

    fun click(text: String, inDialog: Boolean = false) =
        waitFor(hasText(text) and hasClickAction() and isEnabled() and if (inDialog) hasAnyAncestor(isDialog()) else SemanticsMatcher("any") { true }).performClick()

    fun type(label: String, value: String) = waitFor(hasSetTextAction() and hasText(label)).setText(value)

    /** Sets a field's text without focusing it: a focused field's blinking cursor keeps Compose from ever being idle. */
    fun SemanticsNodeInteraction.setText(value: String) = performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(value)) }

    /** The list row's checkbox of the entry named [name]. */
    fun visitBox(name: String) = waitFor(isToggleable() and hasParent(hasText(name)))

    fun dialogBoxes(): List<SemanticsNodeInteraction> {
        val matcher = isToggleable() and hasAnyAncestor(isDialog())
        return List(rule.onAllNodes(matcher).fetchSemanticsNodes().size) { rule.onAllNodes(matcher)[it] }
    }

    fun tab(label: String) = rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf(label)), useUnmergedTree = true).performClick()

    fun scrollTo(text: String, substring: Boolean = false) {
        waitFor(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring))
        waitFor(hasText(text, substring))
    }

    /** About → the sync switch (the second switch, after "Группировать города по регионам") → the sign-in dialog. */
    fun openSignIn() {
        click("О приложении")
        waitFor(hasText("Синхронизация с сервером"))
        dialogBoxes()[1].performClick()
        click("Готово")
        waitFor(hasText("Вход"))
    }

    /** Registers [email] in the sign-in dialog; ends at the first sign-in import dialog. */
    fun register(email: String, nick: String) {
        click("Создать аккаунт")
        type("Логин", email)
        type("Ник", nick)
        type("Пароль", PASSWORD)
        waitFor(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox) and hasAnyAncestor(isDialog())).performClick()
        click("Создать")
        waitFor(hasText("Серверные отметки"))
    }

    fun signIn(email: String, password: String = PASSWORD) {
        type("Логин", email)
        type("Пароль", password)
        click("Войти")
    }

    /** Answers the import dialog with [button] and waits for the account's first sync to end. */
    fun importAnswer(button: String) {
        click(button)
        waitGone(hasText("Серверные отметки"))
        click("О приложении")
        waitFor(hasText("Рейтинг обновлён"))
        waitFor(hasText("Ожидают отправки: 0"))
        click("Готово")
    }

    /** About → "Синхронизировать": catalogs, visits and marks, then the ratings. */
    fun syncNow() {
        click("О приложении")
        click("Синхронизировать")
        waitFor(hasText("Рейтинг обновлён"))
        waitFor(hasText("Ожидают отправки: 0"))
        click("Готово")
    }

    companion object {
        const val PASSWORD = "пароль-надёжный"

        fun unique(prefix: String) = "$prefix-${UUID.randomUUID().toString().take(8)}"

        /** The server's own API, through the app's client: an account of another traveller. */
        fun api(path: String, token: String? = null, body: JSONObject? = null) = runBlocking { ApiClient().request(path, token, body) }

        fun otherTraveller(nick: String, vararg visits: Pair<String, String>): String {
            val token = api("auth/register", body = JSONObject().put("email", "$nick@example.ru").put("password", PASSWORD).put("nickname", nick)).getString("access_token")
            val changes = JSONArray(visits.map { (kind, id) -> JSONObject().put("event_id", UUID.randomUUID().toString()).put("kind", kind).put("object_id", id).put("visited", true) })
            api("visits/sync", token, JSONObject().put("catalog_version", api("catalog/version").getString("version")).put("changes", changes))
            return token
        }

        /** The row of [nick] in the region leaders as another account's statistics show it, if any. */
        fun leaderRow(token: String, nick: String): JSONObject? = api("statistics", token).getJSONObject("leaders").getJSONArray("region")
            .let { rows -> (0 until rows.length()).map { rows.getJSONObject(it) }.firstOrNull { it.optString("nickname") == nick } }
    }
}
