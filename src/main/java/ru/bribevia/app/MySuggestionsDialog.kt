/*
 * Shows two Compose alert dialogs: a region picker that filters entries by name as the user types,
 * and a list of the user's own suggestions fetched through the online controller. The suggestions
 * dialog keeps its load state as a nullable Result. Null means loading, a failure shows its
 * message, and a success lists JSON rows. Each row's "name" is matched against the catalog, and
 * only matched rows can be tapped to close the dialog and open that entry.
 */
package ru.bribevia.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/** Диалог выбора региона. */
@Composable
private fun RegionNamePicker(entries: List<Entry>, onPick: (Entry) -> Unit, onDismiss: () -> Unit) {
    // The query starts empty, so the full list is shown until the user types.
    var query by remember { mutableStateOf("") }
    // Keyed on both entries and query, so the list is filtered again only when either changes. A
    // blank query such as "  " keeps every entry, and "ab" keeps both "Abc" and "xAB".
    val filtered = remember(entries, query) {
        if (query.isBlank()) entries
        else entries.filter { it.name.contains(query, ignoreCase = true) }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Oyr.paper,
        text = {
            Column {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("область") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                // The list is capped at 380dp and scrolls inside that height.
                Column(
                    modifier = Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())
                ) {
                    filtered.forEach { entry ->
                        Text(
                            entry.name,
                            fontSize = 15.sp,
                            modifier = Modifier.fillMaxWidth().clickable { onPick(entry) }.padding(vertical = 10.dp)
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // This button only calls onDismiss and never picks an entry.
                Text("другая область", color = Color.Black, fontSize = 15.sp)
            }
        }
    )
}

/** Диалог со списком своих предложений, загружаемых через [OnlineController]. */
@Composable
internal fun MySuggestionsDialog(
    catalog: Catalog,
    online: OnlineController,
    open: (Entry) -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit
) {
    // null, пока список ещё загружается
    val rows by produceState<Result<List<JSONObject>>?>(null) {
        // With no keys, the fetch runs once when the dialog enters composition and is cancelled
        // when it leaves.
        value = try {
            Result.success(online.mySuggestions())
        } catch (e: Exception) {
            // Cancellation is rethrown so that leaving the dialog ends the coroutine instead of
            // being stored as a failure and shown as an error.
            if (e is CancellationException) throw e
            Result.failure(e)
        }
    }

    AlertDialog(
        onDismissRequest = onClose,
        containerColor = Oyr.paper,
        title = { Text("мои предложения", color = Color.Black) },
        text = {
            val result = rows
            when {
                result == null -> Text("загрузка…")
                // A failure whose exception has no message falls back to the generic error text.
                result.isFailure -> Text(result.exceptionOrNull()?.message ?: "ошибка")
                else -> Column(
                    modifier = Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())
                ) {
                    // getOrThrow cannot throw here, because the null and failure cases are handled
                    // above.
                    result.getOrThrow().forEach { row ->
                        val name = row.optString("name")
                        // The match is exact, case-sensitive and takes the first hit. A missing
                        // "name" yields an empty string, and an unmatched row is still listed but
                        // cannot be tapped.
                        val entry = catalog.all.firstOrNull { it.name == name }
                        Text(
                            name,
                            fontSize = 15.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = entry != null) {
                                    entry?.let {
                                        // The dialog is closed first, then the matched entry is
                                        // opened.
                                        onClose()
                                        open(it)
                                    }
                                }
                                .padding(vertical = 10.dp)
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onBack) {
                // Back calls only onBack, and the caller decides what replaces this dialog.
                Text("назад", color = Color.Black, fontSize = 15.sp)
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) {
                Text("закрыть", color = Color.Black, fontSize = 15.sp)
            }
        }
    )
}
