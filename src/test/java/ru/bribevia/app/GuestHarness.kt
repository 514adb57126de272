package ru.bribevia.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts MainActivity as a guest (stub server for the update feed and catalog) and clicks through it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
abstract class GuestHarness {
    @get:Rule
    val rule = MainThreadEffects()

    init { StubServer.origin }

    val context: Context get() = ApplicationProvider.getApplicationContext()
    val travel get() = context.getSharedPreferences("travel", Context.MODE_PRIVATE)
    fun marks(key: String): Set<String> = travel.getStringSet(key, emptySet())!!
    lateinit var scenario: ActivityScenario<MainActivity>

    /** Starts the app with [visited] preset; with the server it waits for the update prompt and the catalog refresh. */
    fun start(link: String? = null, visited: Set<String> = emptySet(), server: Boolean = true, later: Boolean = true) {
        travel.edit().putStringSet("visited", visited).commit()
        val intent = Intent(context, MainActivity::class.java)
        link?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        scenario = ActivityScenario.launch(intent)
        until { showsPart("Регионы ") && (!server || shows("Позже") && File(context.filesDir, "catalog-package.json").exists()) }
        settle()
        if (server && later) click("Позже")
    }

    fun until(condition: () -> Boolean) {
        repeat(80) {
            rule.waitForIdle()
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(100)
        }
        error("timed out; on screen: ${texts()}")
    }

    /** Idles until the texts on screen stop changing. */
    fun settle() {
        var last = ""
        var same = 0
        repeat(60) {
            rule.waitForIdle()
            shadowOf(Looper.getMainLooper()).idle()
            val now = texts().joinToString("\n")
            if (now == last) same++ else same = 0
            if (same >= 2) return
            last = now
            Thread.sleep(150)
        }
    }

    fun node(text: String, n: Int = 0): SemanticsNodeInteraction = rule.onAllNodes(hasText(text))[n]
    fun click(text: String, n: Int = 0) { node(text, n).performClick(); settle() }
    /** Clicks [text] inside the topmost scrolling card or dialog. */
    fun scrollClick(text: String) { rule.onAllNodes(hasText(text)).onLast().performScrollTo().performClick(); settle() }
    /** Scrolls the screen's lazy list (passport, entry list) until [text] shows. */
    fun scrollTo(text: String) { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)); settle() }
    /** The bottom bar's item, as against other texts of that name. */
    fun bar(label: String) { rule.onNode(hasText(label) and role(Role.Tab)).performClick(); settle() }
    /** The top "О приложении" button or a map chip, as against tabs of that name. */
    fun top(label: String) { rule.onNode(hasText(label) and !role(Role.Tab)).performClick(); settle() }
    /** The list's kind tab, whose label goes on with the visited count ("Города 1/12"). */
    fun kind(label: String) { rule.onNode(hasText("$label ", substring = true) and role(Role.Tab)).performClick(); settle() }
    private fun role(role: Role) = SemanticsMatcher.expectValue(SemanticsProperties.Role, role)
    fun see(vararg wanted: String) = wanted.forEach { assertTrue("no \"$it\" in ${texts()}", shows(it)) }
    fun shows(text: String) = texts().any { it == text }
    fun showsPart(text: String) = texts().any { text in it }

    /** The list row's checkbox of the entry named [name]. */
    fun checkbox(name: String) = rule.onNode(isToggleable() and hasParent(hasText(name)))

    fun texts(): List<String> = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { root ->
        val found = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { found += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { found += it }
            node.children.forEach(::walk)
        }
        walk(root)
        found
    }

    /** The activity's window as drawn. */
    fun screen(): Bitmap {
        lateinit var bmp: Bitmap
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
        }
        return bmp
    }
}
