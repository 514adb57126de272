package ru.bribevia.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: plays the host's part. Starts MainActivity (with the deep link `launch.link`, if
 * given), lets it settle, prints the texts on screen and writes a PNG; then takes each step of the
 * file `launch.steps` (one a line: `click TEXT` or `click TEXT #N` for the Nth, `type LABEL=VALUE`,
 * `scroll TEXT`, `pick FILE`, `back`, `wait`), printing the intents that the app started, the texts
 * and writing a PNG after each. Run by ./start.sh; not matched by surefire's *Test pattern.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Launcher {
    @get:Rule
    val rule = MainThreadEffects(DialogLayout)

    private val out = File(System.getProperty("launch.out", "target/screens")).absoluteFile

    @Test
    fun launch() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("launch.link")?.takeIf { it.isNotBlank() }?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        val steps = System.getProperty("launch.steps")?.let { File(it).readLines() }.orEmpty().filter { it.isNotBlank() }
        out.mkdirs()
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            settle()
            show(scenario, 0, "start")
            steps.forEachIndexed { i, step ->
                val (verb, arg) = step.trim().split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    "click" -> Regex("(.*) #([0-9]+)").matchEntire(arg).let { m ->
                        val nodes = rule.onAllNodes(shows(m?.groupValues?.get(1) ?: arg), useUnmergedTree = true)
                        val node = (if (m == null) nodes.onFirst() else nodes[m.groupValues[2].toInt() - 1]).fetchSemanticsNode()
                        rule.onNode(byId(control(node)), useUnmergedTree = true).performClick()
                    }
                    "type" -> arg.split("=", limit = 2).let { (label, value) ->
                        // A field that shows LABEL itself, else the first field below the text LABEL.
                        val field = rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).fetchSemanticsNodes().firstOrNull()
                            ?: rule.onAllNodes(hasText(label, substring = true), useUnmergedTree = true).onFirst().fetchSemanticsNode().let { at ->
                                fields(generateSequence(at) { it.parent }.last()).filter { it.boundsInRoot.center.y > at.boundsInRoot.top }.minBy { it.boundsInRoot.top }
                            }
                        // Set without focusing: a focused field's blinking cursor keeps Compose from ever being idle.
                        rule.onNode(byId(field), useUnmergedTree = true).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(value)) }
                    }
                    // The topmost window's vertical scroller first: a dialog or card before the screen behind it.
                    "scroll" -> rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange), useUnmergedTree = true)
                        .fetchSemanticsNodes().reversed().firstOrNull { box ->
                            runCatching { rule.onNode(byId(box), useUnmergedTree = true).performScrollToNode(shows(arg)) }.isSuccess
                        } ?: rule.onAllNodes(shows(arg), useUnmergedTree = true).onFirst().assertExists() // shown outside a scroller
                    // Answers the system's picker, as a file manager would, with a content URI of the app's FileProvider.
                    "pick" -> scenario.onActivity { activity ->
                        val copy = File(activity.cacheDir, "share/${File(arg).name}").also { File(arg).copyTo(it, overwrite = true) }
                        val request = shadowOf(activity).nextStartedActivityForResult ?: error("no picker is open")
                        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.share", copy)
                        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
                    }
                    "back" -> Espresso.pressBackUnconditionally()
                    "wait" -> Thread.sleep(2000)
                    else -> error("unknown step: $step")
                }
                settle()
                show(scenario, i + 1, step)
            }
        }
    }

    private fun shows(text: String) = hasText(text) or hasContentDescription(text)

    private fun byId(node: SemanticsNode) = SemanticsMatcher("node ${node.id}") { it.id == node.id }

    private fun fields(node: SemanticsNode): List<SemanticsNode> =
        listOf(node).filter { SemanticsActions.SetText in it.config } + node.children.flatMap(::fields)

    /** The clickable element that shows the node: itself or an ancestor, else a switch, checkbox or radio button beside a plain label. */
    private fun control(node: SemanticsNode): SemanticsNode {
        val line = generateSequence(node) { it.parent }.toList()
        return line.firstOrNull { SemanticsActions.OnClick in it.config } ?: line.firstNotNullOfOrNull { at ->
            at.parent?.children?.firstOrNull {
                SemanticsActions.OnClick in it.config && (SemanticsProperties.ToggleableState in it.config || SemanticsProperties.Selected in it.config) &&
                    node.boundsInRoot.center.y in it.boundsInRoot.top..it.boundsInRoot.bottom
            }
        } ?: node
    }

    /** Lets background work (catalog, server) finish: idles until the texts stop changing. */
    private fun settle() {
        var last = ""
        var same = 0
        repeat(60) {
            rule.waitForIdle()
            shadowOf(Looper.getMainLooper()).idle()
            val now = texts().joinToString("\n")
            if (now == last) same++ else same = 0
            if (same >= 3) return
            last = now
            Thread.sleep(250)
        }
    }

    private fun texts(): List<String> = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { root ->
        val found = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { found += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { found += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { found += "($it)" }
            node.children.forEach(::walk)
        }
        walk(root)
        found
    }

    /** What the app handed to the system: action, data, type, text or stream; a chooser's intent inside it. */
    private fun describe(intent: Intent): String = listOfNotNull(
        intent.action, intent.dataString, intent.type?.let { "type=$it" },
        intent.getStringExtra(Intent.EXTRA_TEXT)?.let { "text=$it" },
        intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let { "stream=$it" },
        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { "→ ${describe(it)}" },
    ).joinToString(" ")

    private fun show(scenario: ActivityScenario<MainActivity>, n: Int, step: String) {
        println("=== screen $n: $step")
        val app = ApplicationProvider.getApplicationContext<Application>()
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("  intent: ${describe(it)}") }
        texts().forEach { println("  $it") }
        scenario.onActivity { activity ->
            val main = activity.window.decorView
            val bmp = Bitmap.createBitmap(main.width, main.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            main.draw(canvas)
            // Dialogs are windows of their own: dim the screen and draw each one centred on top.
            DialogLayout.windows().filter { it !== main && it.width > 0 }.forEach { view ->
                canvas.drawColor(Color.argb(100, 0, 0, 0))
                canvas.save()
                canvas.translate((bmp.width - view.width) / 2f, (bmp.height - view.height) / 2f)
                view.draw(canvas)
                canvas.restore()
            }
            val file = File(out, "screen-%02d.png".format(n))
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  -> $file")
        }
    }
}
