/*
 * Compose screens for the online part of the app: a lifecycle effect, a settings block, the
 * login/registration and import dialogs, a statistics card and a most-visited list. Each one reads
 * observable fields of one OnlineController (busy, syncEnabled, authenticated, userId, message,
 * statistics, authVisible, initialImport) and calls its actions. While busy is true, most controls
 * are disabled. Statistics arrive as a JSONObject whose "categories" and "most_visited" sections
 * are keyed by lowercase Kind names. Labels, colours and tabs are matched to Kind.entries by
 * position, so the order of Kind matters here.
 */
package ru.bribevia.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.util.Locale

/**
 * Passes the catalog state to the controller every time any of the four arguments changes. It
 * calls resume and refreshAuthor once, on the first run in which catalogChecked is true.
 */
@Composable
fun OnlineLifecycle(
    controller: OnlineController,
    data: AppData,
    catalogChecked: Boolean,
    catalogStatus: String
) {
    // rememberSaveable keeps the flag through activity recreation, so rotating the screen does not
    // call resume and refreshAuthor a second time.
    var initialLifecycleHandled by rememberSaveable { mutableStateOf(false) }
    // A change in any key cancels the running effect and starts it again. updateCatalog therefore
    // runs again on each change, while the block below is guarded by the flag.
    LaunchedEffect(controller, data, catalogChecked, catalogStatus) {
        controller.updateCatalog(data, catalogChecked, catalogStatus)
        // Resume and refresh only once, after the catalog has been checked
        if (catalogChecked && !initialLifecycleHandled) {
            // The flag is set before the calls, so if the effect is relaunched afterwards the
            // calls are not repeated.
            initialLifecycleHandled = true
            controller.resume()
            controller.refreshAuthor()
        }
    }
}

/**
 * Emits sibling composables with no container of its own, so the caller's layout arranges them.
 */
@Composable
fun OnlineSettings(controller: OnlineController) {
    val uriHandler = LocalUriHandler.current
    // Opens the account deletion page in the browser, whether or not sync is on or the user is
    // logged in.
    TextButton(
        onClick = { uriHandler.openUri("https://app.example/account/?action=delete") }
    ) { Text("Удалить аккаунт") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Синхронизация с сервером", modifier = Modifier.weight(1f), fontSize = 14.sp)
        // The switch is disabled while a request is running, so sync cannot be toggled in the
        // middle of one.
        Switch(
            checked = controller.syncEnabled,
            onCheckedChange = controller::changeSyncEnabled,
            enabled = !controller.busy
        )
    }
    Text(
        "Каталоги обновляются при запуске и по кнопке. Отметки и рейтинг — только при включённой синхронизации.",
        fontSize = 12.sp
    )
    // The catalog message is shown even when sync is off, because catalogs are updated
    // independently of sync.
    controller.catalogMessage?.let { Text(it, fontSize = 12.sp) }
    // Sync is allowed only when the catalog is ready, nothing is in flight and no initial-import
    // choice is pending. That choice is made in the dialog in OnlineDialogs.
    Button(
        onClick = controller::sync,
        enabled = controller.catalogReady && !controller.busy && !controller.initialImport
    ) {
        Text(if (controller.busy) "Синхронизация…" else "Синхронизировать")
    }
    // The account controls and message are hidden when sync is off, even if a user is stored.
    if (controller.syncEnabled) {
        // These two rows depend on userId, not on authenticated, so they can appear next to the
        // login button below.
        controller.userId?.let { Text("Аккаунт: ${controller.nickname}", fontSize = 14.sp) }
        controller.userId?.let { Text("Ожидают отправки: ${controller.pending}", fontSize = 12.sp) }
        if (!controller.authenticated) {
            Button(
                onClick = { controller.authVisible = true },
                enabled = !controller.busy
            ) { Text("Войти") }
        }
        // Logout is offered whenever a userId exists, regardless of the authenticated flag.
        if (controller.userId != null) {
            TextButton(
                onClick = controller::logout,
                enabled = !controller.busy
            ) { Text("Выйти") }
        }
        controller.message?.let { Text(it, fontSize = 12.sp) }
    }
}

@Composable
fun OnlineDialogs(controller: OnlineController) {
    // The field state uses remember inside this branch, so it is dropped when the dialog leaves
    // composition. Reopening it, or recreating the activity, starts with empty fields, login mode
    // and no consent.
    if (controller.authVisible && controller.syncEnabled) {
        var isRegister by remember { mutableStateOf(false) }
        var login by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        var nickname by remember { mutableStateOf("") }
        var consent by remember { mutableStateOf(false) }
        val uriHandler = LocalUriHandler.current
        // Tapping outside or pressing back is ignored while busy. The confirm button needs a
        // non-blank login and a non-empty password (a password of spaces passes). In registration
        // mode it also needs consent and a non-blank nickname, because && binds tighter than ||.
        // nickname and isRegister are always passed to authenticate, even in login mode.
        AlertDialog(
            onDismissRequest = { if (!controller.busy) controller.authVisible = false },
            title = { Text(if (isRegister) "Регистрация" else "Вход") },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedTextField(
                        value = login,
                        onValueChange = { login = it },
                        label = { Text("Логин") },
                        enabled = !controller.busy,
                        singleLine = true
                    )
                    // The nickname field exists only in registration mode, but its typed value is
                    // kept when the mode is switched.
                    if (isRegister) {
                        OutlinedTextField(
                            value = nickname,
                            onValueChange = { nickname = it },
                            label = { Text("Ник") },
                            enabled = !controller.busy,
                            singleLine = true
                        )
                    }
                    // Masks the password on screen. The state still holds it as plain text, which
                    // is what is passed to authenticate.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text("Пароль") },
                        visualTransformation = PasswordVisualTransformation(),
                        enabled = !controller.busy,
                        singleLine = true
                    )
                    // The consent checkbox and the link to the consent text appear only when
                    // registering.
                    if (isRegister) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = consent, onCheckedChange = { consent = it })
                            Text("Даю согласие на обработку персональных данных")
                        }
                        TextButton(onClick = {
                            uriHandler.openUri("https://app.example/consent/")
                        }) { Text("Текст согласия") }
                    }
                    TextButton(onClick = {
                        uriHandler.openUri("https://app.example/account/")
                    }) { Text("Управление аккаунтом в браузере") }
                    // Shows the controller's last message in the error colour, whatever kind of
                    // message it is.
                    controller.message?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 13.sp
                        )
                    }
                    // Switching mode keeps the login, password and nickname already typed. Only the
                    // extra fields appear or disappear.
                    TextButton(
                        onClick = { isRegister = !isRegister },
                        enabled = !controller.busy
                    ) {
                        Text(if (isRegister) "Уже есть аккаунт" else "Создать аккаунт")
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        controller.authenticate(login, password, nickname, isRegister)
                    },
                    enabled = !controller.busy && login.isNotBlank() && password.isNotEmpty() && (!isRegister || consent && nickname.isNotBlank())
                ) { Text(if (controller.busy) "Подождите…" else if (isRegister) "Создать" else "Войти") }
            },
            dismissButton = {
                TextButton(
                    onClick = { controller.authVisible = false },
                    enabled = !controller.busy
                ) { Text("Отмена") }
            }
        )
    }
    // Shown while the account is authenticated with sync on and the import decision is still
    // pending. onDismissRequest does nothing, so only the two buttons can answer. Both call
    // initialize: true fetches the server marks, false keeps the local ones. Both wait for
    // catalogReady. The dialog stays until the controller clears initialImport.
    if (controller.syncEnabled && controller.initialImport && controller.authenticated) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Серверные отметки") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Names the account by its nickname so the user can see which server marks
                    // will be merged.
                    Text(
                        "Метки аккаунта «${controller.nickname}» будут объединены с локальными. Ваши ещё не отправленные изменения сохранятся. При первом входе локальные отметки и любимые будут перенесены в аккаунт; исходная копия сохранится."
                    )
                    controller.message?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 12.sp
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { controller.initialize(true) },
                    enabled = !controller.busy && controller.catalogReady
                ) { Text(if (controller.busy) "Загрузка…" else "Получить") }
            },
            dismissButton = {
                TextButton(
                    onClick = { controller.initialize(false) },
                    enabled = !controller.busy && controller.catalogReady
                ) { Text("Оставить локальные") }
            }
        )
    }
}

/**
 * Shows a login prompt, a prompt to sync, and three percentage gauges, one per Kind, built from
 * statistics.categories.
 */
@Composable
fun OnlineStatistics(controller: OnlineController) {
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            if (!controller.authenticated) {
                TextButton(
                    onClick = { controller.authVisible = true },
                    enabled = !controller.busy
                ) { Text("Войдите, чтобы сравнить маршрут с другими") }
            }
            // Authenticated but no statistics fetched yet: the user is asked to sync before a
            // comparison can be shown.
            if (controller.authenticated && controller.statistics == null) {
                Text(
                    "Синхронизируйте данные для сравнения",
                    fontSize = 12.sp
                )
            }
            // Statistics are not gated on authenticated. If the object has no "categories",
            // return@let skips the gauges without any notice.
            controller.statistics?.let { statistics ->
                val categories = statistics.optJSONObject("categories") ?: return@let
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // index selects from three-item label and colour lists, so Kind.entries must
                    // have at most three entries, ordered as regions, cities, places.
                    Kind.entries.forEachIndexed { index, kind ->
                        val item = categories.optJSONObject(kind.name.lowercase())
                            ?: JSONObject()
                        // A missing category becomes an empty JSONObject, and isNull is true for
                        // absent keys. Both a missing category and a null ahead_percent therefore
                        // show "—" and "Нет места".
                        val percent: Double? =
                            if (item.isNull("ahead_percent")) null else item.getDouble(
                                "ahead_percent"
                            )
                        val color = listOf(
                            Color(0xFF176B52),
                            Color(0xFF3978AA),
                            Color(0xFFC28632)
                        )[index]
                        Column(
                            Modifier.weight(1f),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                listOf("Регионы", "Города", "Места")[index],
                                fontSize = 13.sp
                            )
                            Box(
                                Modifier.fillMaxWidth().aspectRatio(1f),
                                contentAlignment = Alignment.Center
                            ) {
                                // Turns the percentage into a fraction of the ring. For example,
                                // 62.4 draws 0.624, null draws 0, values over 100 fill the ring
                                // and negative values leave it empty.
                                CircularProgressIndicator(
                                    progress = {
                                        ((percent ?: 0.0) / 100).toFloat()
                                            .coerceIn(0f, 1f)
                                    },
                                    modifier = Modifier.fillMaxSize(),
                                    strokeWidth = 7.dp,
                                    color = color,
                                    trackColor = color.copy(alpha = .12f)
                                )
                                Text(
                                    percent?.let {
                                        // "%.0f%%" rounds to a whole number: 62.4 gives "62%" and
                                        // 62.5 gives "63%".
                                        String.format(
                                            Locale.forLanguageTag("ru"),
                                            "%.0f%%",
                                            it
                                        )
                                    } ?: "—",
                                    color = color,
                                    fontSize = 19.sp
                                )
                            }
                            // rank is read with getInt, while participants uses optInt, which
                            // falls back to 0. So rank 3 of 120 reads "3 из 120", and a missing
                            // participants value reads "3 из 0".
                            Text(
                                if (item.isNull("rank")) "Нет места" else "${item.getInt("rank")} из ${
                                    item.optInt(
                                        "participants"
                                    )
                                }",
                                fontSize = 13.sp
                            )
                            Text(
                                percent?.let {
                                    "Вы опережаете ${
                                        String.format(
                                            Locale.forLanguageTag("ru"),
                                            "%.0f%%",
                                            it
                                        )
                                    } путешественников"
                                } ?: "Недостаточно данных",
                                fontSize = 11.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
            // Routine success messages are matched by exact text and hidden here. Any change to
            // that wording in the controller must be copied into this set.
            controller.message?.takeUnless {
                it in setOf(
                    "Синхронизация завершена",
                    "Отметки синхронизированы",
                    "Рейтинг обновлён"
                )
            }?.let { Text(it, fontSize = 12.sp) }
        }
    }
}

/**
 * Reads most_visited[kind] as an array of {object_id, visitors} objects and resolves each id
 * against the catalog. It drops non-objects, ids not in the catalog and counts of 0 or less, keeps
 * the first item per id and returns at most five in server order. For example, [a:10, x:7, a:3,
 * b:0, c:2] with x unknown gives a:10 and c:2.
 */
fun popularEntries(
    catalog: Catalog,
    statistics: JSONObject?,
    kind: Kind
): List<PopularEntry> {
    val most = statistics?.optJSONObject("most_visited") ?: return emptyList()
    val array = most.optJSONArray(kind.name.lowercase()) ?: return emptyList()
    // associateBy keeps the last catalog entry when two entries share an id.
    val objects = catalog.entries(kind).associateBy { it.id }
    // optJSONObject gives null for elements that are not objects, and the next line filters those
    // out.
    return List(array.length()) { index -> array.optJSONObject(index) }.mapNotNull { item ->
        val obj = item ?: return@mapNotNull null
        val entry = objects[obj.optString("object_id")] ?: return@mapNotNull null
        // optInt returns 0 when visitors is missing, so such items are dropped below together with
        // zero counts.
        val count = obj.optInt("visitors")
        if (count > 0) PopularEntry(entry, count) else null
    }.distinctBy { it.entry.id }.take(5)
}

@Composable
fun MostVisited(
    catalog: Catalog,
    statistics: JSONObject?,
    openDetails: (Entry) -> Unit
) {
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                "Самые посещаемые",
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                "По числу путешественников",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Tab index 0 is the first Kind. It survives recreation, and this list keeps its own
            // selection, separate from any other tabs.
            var selected by rememberSaveable { mutableIntStateOf(0) }
            MiniCategoryTabs(selected = selected, onSelect = { selected = it }, tag = "popular")
            // The tabs are fixed at three, so Kind.entries must have at least three entries for
            // this lookup.
            val kind = Kind.entries[selected]
            // The list is recomputed from statistics on every recomposition, so a new statistics
            // object updates it directly.
            val items = popularEntries(catalog, statistics, kind)
            if (items.isEmpty()) {
                Text(
                    "Пока нет данных",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The number shown is the position after filtering, not a rank sent by the server.
            items.forEachIndexed { index, item ->
                val entry = item.entry
                // A minimum height of 48dp gives the row a full touch target. The test tag
                // combines the list tag, the kind's string form and the entry id.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("popular-${kind}-${entry.id}")
                        .clickable(
                            onClickLabel = "Открыть карточку: ${entry.name}",
                            onClick = { openDetails(entry) }
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        "${index + 1}",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 13.sp
                    )
                    Text(entry.name, modifier = Modifier.weight(1f), fontSize = 14.sp)
                    Text(
                        "${item.visitors}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                    Icon(
                        Icons.Outlined.ChevronRight,
                        contentDescription = "Открыть карточку",
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
        }
    }
}

/**
 * Three fixed labels; a tap reports the tab index, and tag prefixes each tab's test tag, such as
 * "popular-tab-1".
 */
@Composable
private fun MiniCategoryTabs(selected: Int, onSelect: (Int) -> Unit, tag: String) {
    TabRow(selectedTabIndex = selected, containerColor = Color.Transparent) {
        listOf("Регионы", "Города", "Места").forEachIndexed { index, title ->
            Tab(
                selected = selected == index,
                onClick = { onSelect(index) },
                modifier = Modifier
                    .height(36.dp)
                    .testTag("$tag-tab-$index"),
                text = { Text(title, fontSize = 12.sp) }
            )
        }
    }
}
