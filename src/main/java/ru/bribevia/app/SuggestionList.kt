/*
 * Shows the user's own suggestions from a Result held in a Compose State: null means the request
 * is still running, a failure becomes an error line, and a success lists each suggestion's name,
 * status and creation date. Status codes are turned into labels through suggestStatus, and the raw
 * code is shown when no label exists. A suggestion whose place_id matches a catalog place gets a
 * button that dismisses first and then passes that entry to onPick.
 */
package ru.bribevia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException
import org.json.JSONObject

/** The user's own suggestions with their review status. An unreachable server is
 *  reported as such, not shown as an empty list. */
@Composable
internal fun SuggestionList(
    state: State<Result<List<JSONObject>>?>,
    catalog: Catalog,
    onDismiss: () -> Unit,
    onPick: (Entry) -> Unit,
) {
    // The column scrolls so that a long list stays reachable, and its items are spaced 10 dp
    // apart.
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Reading state.value here makes the list recompose whenever the holder stores a new
        // Result.
        when (val result = state.value) {
            // Null means no answer yet, which is kept apart from a successful empty list.
            null -> CircularProgressIndicator()
            else -> result.fold(
                onSuccess = { suggestions ->
                    if (suggestions.isEmpty()) {
                        Text("Вы пока ничего не предлагали.", color = Oyr.ink6)
                    } else suggestions.forEach { s ->
                        val published = s.optString("place_id").takeIf { it.isNotBlank() && it != "null" }
                        // The takeIf drops a blank id and the literal text "null", which optString
                        // can return for a JSON null. An id the catalog does not know yields no
                        // entry, so no open button is shown.
                        val entry = published?.let { catalog.find(Kind.PLACE, it) }
                        Column {
                            Text(s.optString("name"), fontWeight = FontWeight.SemiBold)
                            // An unknown status such as "x" falls back to "x" itself, and only the
                            // first ten characters of created_at are kept.
                            Text(
                                "${suggestStatus[s.optString("status")] ?: s.optString("status")} · " +
                                    s.optString("created_at").take(10),
                                fontSize = 12.sp, color = Oyr.ink6,
                            )
                            // A published suggestion opens as the listed place.
                            if (entry != null) TextButton(
                                onClick = { onDismiss(); onPick(entry) },
                                contentPadding = PaddingValues(0.dp),
                            ) { Text("▸ открыть место") }
                        }
                    }
                },
                onFailure = {
                    Text(
                        when (it) {
                            is IOException -> "Нет связи с сервером."
                            else -> it.message ?: "Ошибка"
                        },
                        color = MaterialTheme.colorScheme.error,
                    )
                },
            )
        }
    }
}

/**
 * A text button with a fixed label that leaves the click action to the caller.
 */
@Composable internal fun CloseButton(onClick: () -> Unit) = TextButton(onClick) { Text("Закрыть") }

@Composable internal fun CancelButton(onClick: () -> Unit) = TextButton(onClick) { Text("Отмена") }
