/*
 * Renders the traveller rating card, picking one of three states from the controller and the
 * server JSON. Without a controller, with sync off or without sign-in, it shows a sign-in prompt.
 * With no JSON yet it offers a sync. Otherwise chips choose a category, and that choice selects
 * which leaders, visibility toggle and "ahead" percentage are read from the same JSON.
 */
package ru.bribevia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Chip labels, one per Kind entry in the same order.
private val kindLabels = listOf("Регионы", "Города", "Места")

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun RatingPanel(controller: OnlineController?, json: JSONObject?, title: String) {
    // Index of the selected chip. It only takes values from kindLabels' indices and starts on the
    // first tab.
    var kind by remember { mutableIntStateOf(0) }
    Panel {
        SerifTitle("Рейтинг путешественников", size = 18)
        // A null controller, disabled sync or no sign-in all give the same prompt. The sign-in
        // button appears only when a controller exists.
        if (controller == null || !controller.syncEnabled || !controller.authenticated) {
            Text(
                "Войдите и включите синхронизацию, чтобы увидеть своё место среди путешественников.",
                color = Oyr.ink6,
                fontSize = 13.sp,
            )
            controller?.let {
                Button(
                    onClick = it::openSignIn,
                    enabled = !it.busy,
                ) {
                    Text("Войти или создать аккаунт")
                }
            }
            // Returning early keeps the code below from dereferencing the controller or reading
            // the JSON in this state.
            return@Panel
        }
        if (json == null) {
            Text("Нажмите «Синхронизировать», чтобы получить рейтинг.", color = Oyr.ink6, fontSize = 13.sp)
            Button(
                onClick = controller::sync,
                enabled = !controller.busy,
            ) {
                // While busy, the button is disabled and its label shows progress.
                Text(if (controller.busy) "Синхронизация…" else "Синхронизировать")
            }
            return@Panel
        }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            kindLabels.forEachIndexed { index, label ->
                OyrChip(
                    text = label,
                    selected = kind == index,
                    onClick = { kind = index },
                    modifier = Modifier.testTag("rating-tab-$index"),
                )
            }
        }
        // The selected chip picks the Kind entry whose lowercased name keys both "leaders" and
        // "categories", so switching tabs re-reads both.
        val key = Kind.entries[kind].name.lowercase()
        val leaders = parseLeaders(json.optJSONObject("leaders")?.optJSONArray(key))
        // A missing flag counts as public for LeaderList. The toggle below appears only when the
        // server sent the flag.
        val ratingPublic = json.optBoolean("rating_public", true)
        if (leaders.isEmpty()) {
            Text("Рейтинг появится после синхронизации на сервере.", color = Oyr.ink6, fontSize = 13.sp)
        } else {
            LeaderList(leaders, title, ratingPublic, controller.authorName)
        }

        // Hidden: offer to reveal the nick. Public: offer to hide it. Both go through the
        // controller and are disabled while busy.
        if (json.has("rating_public") && !ratingPublic) {
            Text(
                "Ваш ник скрыт от других участников. Покажите его, чтобы соревноваться открыто.",
                color = Oyr.ink6,
                fontSize = 13.sp,
            )
            OutlinedButton(
                onClick = { controller.setRatingVisible(true) },
                enabled = !controller.busy,
            ) { Text("Показать ник в рейтинге") }
        } else if (json.has("rating_public")) {
            TextButton(
                onClick = { controller.setRatingVisible(false) },
                enabled = !controller.busy,
                contentPadding = PaddingValues(0.dp),
            ) {
                Text("Скрыть ник от других участников", color = Oyr.ink6, fontSize = 13.sp)
            }
        }

        val category = json.optJSONObject("categories")?.optJSONObject(key)
        // isNull is true for a missing key as well as a JSON null, so the line appears only when a
        // value is present.
        if (category != null && !category.isNull("ahead_percent")) {
            // toInt truncates, so 87.9 is shown as 87.
            val percent = category.optDouble("ahead_percent").toInt()
            Text("Вы опережаете $percent% путешественников.", color = Oyr.ink6, fontSize = 13.sp)
        }
    }
}
