/*
 * Acts as the app's root screen and keeps all navigation state in local Compose state. Nullable
 * ids choose which detail screen is composed, and boolean flags choose which dialog is open. The
 * settings dialog reads and writes one preference, reports data versions from AppData and item
 * counts from Catalog, and shows online options only when a controller is supplied.
 */
package ru.bribevia.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TravelApp(data: AppData, catalog: Catalog, preferences: SharedPreferences, controller: OnlineController?) {
    val uriHandler = LocalUriHandler.current
    // The switch state is seeded from preferences once and kept by remember, so a preference
    // changed elsewhere is not picked up until this composable leaves and re-enters composition;
    // an absent key yields false.
    var groupCities by remember { mutableStateOf(preferences.getBoolean("group_cities", false)) }
    var showSettings by remember { mutableStateOf(false) }
    var openRegionId by remember { mutableStateOf<String?>(null) }
    var openAchievementId by remember { mutableStateOf<String?>(null) }
    var openEntryKey by remember { mutableStateOf<String?>(null) }
    var openPlaceId by remember { mutableStateOf<String?>(null) }
    var showPublish by remember { mutableStateOf(false) }
    var showFeedback by remember { mutableStateOf(false) }

    // The dialog flags are not exclusive by type; exclusivity comes from the settings buttons
    // clearing showSettings before setting another flag.
    if (showPublish) {
        AlertDialog(onDismissRequest = { showPublish = false }, confirmButton = {})
    }
    if (showFeedback) {
        AlertDialog(
            onDismissRequest = { showFeedback = false },
            confirmButton = { TextButton(onClick = { showFeedback = false }) { Text("Закрыть") } }
        )
    }
    if (showSettings) {
        AlertDialog(
            onDismissRequest = { showSettings = false },
            confirmButton = {},
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Online settings and their divider appear only with a controller; with null
                    // the dialog starts at the grouping switch.
                    controller?.let {
                        OnlineSettings(it)
                        HorizontalDivider(color = Oyr.line)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Группировать города по регионам", Modifier.weight(1f), fontSize = 14.sp)
                        // Toggling updates the in-memory state and persists it under the same key
                        // with apply, so the value survives restarts without blocking the UI
                        // thread.
                        Switch(
                            groupCities,
                            { groupCities = it; preferences.edit().putBoolean("group_cities", it).apply() },
                            Modifier.testTag("group-cities")
                        )
                    }
                    // Both buttons close settings in the same click that raises the next dialog,
                    // so settings and the new dialog are never open together.
                    if (controller != null) {
                        TextButton(
                            onClick = { showSettings = false; showFeedback = true },
                            contentPadding = PaddingValues(0.dp)
                        ) { Text("Отправить пожелание") }
                        TextButton(
                            onClick = { showSettings = false; showPublish = true },
                            contentPadding = PaddingValues(0.dp)
                        ) { Text("Токен публикации") }
                    }
                    TextButton(
                        onClick = { uriHandler.openUri("https://app.example/source") },
                        contentPadding = PaddingValues(0.dp)
                    ) { Text("Исходный код") }
                    TextButton(
                        onClick = { uriHandler.openUri("https://app.example/sources") },
                        contentPadding = PaddingValues(0.dp)
                    ) { Text("Источники данных") }
                    // This text is fixed in code and is not read from AppData.
                    Text("Версия приложения: 1.12.0\nНомер сборки: 11200", fontSize = 14.sp)
                    // Counts are list sizes at composition time, for example 3 regions and 10
                    // cities give a line showing 3 and 10.
                    Text(
                        "Классификатор ГАР: ${data.classifierVersion}\n${catalog.regions.size} регионов · ${catalog.cities.size} городов",
                        fontSize = 14.sp
                    )
                    Text("Каталог мест: ${data.placesVersion}\n${catalog.places.size} мест", fontSize = 14.sp)
                    // The marks line is appended only when achievementsVersion is non-blank; with
                    // a blank version only the details line is shown.
                    Text(
                        "Карточки: ${data.detailsVersion}" +
                            if (data.achievementsVersion.isNotBlank()) "\nМарки: ${data.achievementsVersion} · ${catalog.achievements.size}" else "",
                        fontSize = 14.sp
                    )
                    // Fixed explanatory note in smaller, muted text at the end of the scrolling
                    // column.
                    Text(
                        "Списки, карточки и отметки доступны без интернета. Фото и источники открываются по внешним ссылкам. В каталог регионального уровня включён Байконур.",
                        color = Oyr.ink6,
                        fontSize = 12.sp
                    )
                }
            }
        )
    }
}
