/*
 * Acts as the app's entry screen. It reads a share link from the launching or later intents, loads
 * the bundled catalog off the main thread, then tries a network refresh, and shows a spinner or an
 * error until a catalog exists. Once data exists, it builds one OnlineController and a
 * TravelState, either from the active account's store or from the guest preferences file "travel".
 * It passes both, plus the pending link, to TravelApp. Because the link is Compose state, a new
 * intent recomposes TravelApp, and the callback given to TravelApp clears the link again.
 */
package ru.bribevia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class MainActivity : ComponentActivity() {
    /**
     * Holds the pending share link as a parsed kind and string, where null means no link. It is
     * snapshot state, so the assignments in onNewIntent and in TravelApp's callback recompose the
     * content that reads it at the TravelApp call.
     */
    private var link by mutableStateOf<Pair<Kind, String>?>(null)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Only links to bribevia.ru are parsed. If the new link is missing or unparsable,
        // the pending link is kept rather than cleared. setIntent makes later reads of intent see
        // this one.
        link = intent.data?.takeIf { it.host == "bribevia.ru" }?.path.parseSharePath() ?: link
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge: контент рисуется под системными барами,
        // отступы задаются через safeDrawing.
        enableEdgeToEdge()
        // Parses only on a fresh start. After recreation, savedInstanceState is non-null and the
        // new instance's link stays null, so the launch link is not opened a second time.
        if (savedInstanceState == null) link = intent?.data?.takeIf { it.host == "bribevia.ru" }?.path.parseSharePath()
        setContent {
            OyrTheme {
                // Сначала встроенные ассеты, затем в фоне сетевое
                // обновление каталогов.
                var data by remember { mutableStateOf<AppData?>(null) }
                AppUpdatePrompt()
                var loadErr by remember { mutableStateOf<String?>(null) }
                // Становится true после первой попытки загрузки
                // (успех или ошибка).
                var catalogsChecked by remember { mutableStateOf(false) }
                var cloudStatus by remember { mutableStateOf("Проверка каталогов…") }
                // Keyed on Unit, so it runs once while this composition lives. The bundled load
                // must succeed before the refresh is tried. A refresh failure is caught on its
                // own, so the loaded data stays and only the status text changes. Cancellation is
                // rethrown so that leaving the composition is not reported as a catalog error.
                LaunchedEffect(Unit) {
                    try {
                        data = withContext(Dispatchers.IO) { CatalogLoader.load(this@MainActivity) }
                        try {
                            // A null result means nothing newer was found: the bundled data is
                            // kept and the status becomes "Каталоги актуальны".
                            val updated = CatalogCache(this@MainActivity).refresh()
                            if (updated != null) data = updated
                            cloudStatus = if (updated != null) "Каталоги обновлены" else "Каталоги актуальны"
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            cloudStatus = "Не удалось обновить каталоги. Используется сохранённая копия."
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // If the initial load fails, data stays null, so the error text replaces
                        // the spinner for good.
                        loadErr = e.message ?: "Не удалось прочитать каталог"
                    } finally {
                        // Runs on success, on error and on cancellation. OnlineLifecycle therefore
                        // learns that the check has finished, even when it failed.
                        catalogsChecked = true
                    }
                }
                // Remembered so it is fetched once. Only the guest branch reads and writes it.
                val prefs = remember { getSharedPreferences("travel", MODE_PRIVATE) }
                Surface(Modifier.fillMaxSize(), color = Cream) {
                    val appData = data
                    if (appData == null) {
                        Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.Center) {
                            if (loadErr == null) CircularProgressIndicator()
                            else Text("Ошибка каталога: $loadErr", Modifier.padding(24.dp))
                        }
                    } else {
                        // travelState мемоизирован по профилю контроллера:
                        // при смене аккаунта он пересобирается из его хранилища.
                        val scope = rememberCoroutineScope()
                        // The controller is created once, with the first catalog. Later catalog
                        // changes reach the UI only through onCatalogUpdated.
                        val controller = remember {
                            // Here waitForCatalog is true. The callback writes both data and
                            // cloudStatus, which recomposes this block with the new appData while
                            // the remembered controller stays the same.
                            OnlineController(this@MainActivity, appData, scope, waitForCatalog = true, onCatalogUpdated = { updated, status ->
                                data = updated
                                cloudStatus = status
                            })
                        }
                        OnlineLifecycle(controller, appData, catalogsChecked, cloudStatus)
                        // A catalog update also rebuilds the state. Marks are then re-read from
                        // storage instead of being carried over from the previous TravelState.
                        val travelState = remember(appData.catalog, controller.profileKey, controller.profileRevision) {
                            if (controller.activeAccountId != null) {
                                // activeAccountId is read a second time because Kotlin cannot
                                // smart-cast another object's property. requireNotNull throws if
                                // the property is null at this second read.
                                val store = controller.store(requireNotNull(controller.activeAccountId))
                                TravelState(
                                    catalog = appData.catalog,
                                    visited = store.visits(),
                                    favorites = store.favorites(),
                                    // запись идёт через контроллер (changed / markChanged)
                                    onVisited = { },
                                    onFavorites = { },
                                    changed = controller::changed,
                                    wishlist = store.prefs.getStringSet("wishlist", emptySet())!!.toSet(),
                                    onMarkChange = controller::markChanged,
                                )
                            } else {
                                // Each set is copied with toSet, because a set returned by
                                // SharedPreferences must not be modified. The !! relies on the
                                // emptySet default being returned when the key is absent.
                                val visited = prefs.getStringSet("visited", emptySet())!!.toSet()
                                val favorites = prefs.getStringSet("favorites", emptySet())!!.toSet()
                                val wishlist = prefs.getStringSet("wishlist", emptySet())!!.toSet()
                                // The guest branch supplies onWishlist but not changed or
                                // onMarkChange, while the account branch does the reverse. The
                                // apply calls write to disk asynchronously.
                                TravelState(
                                    catalog = appData.catalog,
                                    visited = visited,
                                    favorites = favorites,
                                    // гость: отметки хранятся в общих настройках
                                    onVisited = { s -> prefs.edit().putStringSet("visited", s).apply() },
                                    onFavorites = { s -> prefs.edit().putStringSet("favorites", s).apply() },
                                    wishlist = wishlist,
                                    onWishlist = { s -> prefs.edit().putStringSet("wishlist", s).apply() },
                                )
                            }
                        }
                        // The trailing lambda clears the link, so the same link is not handled
                        // again on the next recomposition.
                        TravelApp(appData, travelState, controller, link) { link = null }
                    }
                }
            }
        }
    }
}

/**
 * Gives the root Surface its background colour.
 */
private val Cream = Oyr.paper

/** Lets the nullable path of an incoming link be parsed at the end of its call chain. */
private fun String?.parseSharePath() = parseSharePath(this)
