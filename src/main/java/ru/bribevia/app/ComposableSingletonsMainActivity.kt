/*
 * Holds fixed pieces of UI as top-level composable lambdas: icons and text labels that screens
 * pass into Compose slot parameters instead of writing them inline. Lambdas typed RowScope.() ->
 * Unit match the content slot of Material3 buttons, while the plain () -> Unit ones fit slots such
 * as icons, titles or dialog text. Each is created once when the file loads, so every
 * recomposition passes the same instance and callers need no remember.
 */
package ru.bribevia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The 22.dp size is fixed here, so the icon keeps it in any slot; contentDescription is what
 * screen readers announce.
 */
internal val SettingsIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Settings,
        contentDescription = "Настройки",
        modifier = Modifier.size(22.dp)
    )
}

internal val NotFoundText: @Composable () -> Unit = {
    Text("Карточка не найдена")
}

internal val MayBeMissingText: @Composable () -> Unit = {
    Text("Возможно, место появилось в каталоге недавно. Откройте «Настройки» → «Синхронизировать», чтобы обновить каталог.")
}

internal val OkButtonText: @Composable RowScope.() -> Unit = {
    Text("Понятно")
}

/**
 * Explicit fontSize and fontFamily override those two properties from the slot's ambient text
 * style, while the rest of that style still applies.
 */
internal val SettingsTitleText: @Composable () -> Unit = {
    Text(
        text = "Настройки",
        fontSize = 20.sp,
        fontFamily = Oyr.serif,
    )
}

internal val SuggestPlaceButtonText: @Composable RowScope.() -> Unit = {
    Text("＋ Предложить место")
}

internal val ReportProblemButtonText: @Composable RowScope.() -> Unit = {
    Text("⚑ Сообщить о проблеме в приложении")
}

internal val PrivacyPolicyButtonText: @Composable RowScope.() -> Unit = {
    Text("Политика конфиденциальности")
}

internal val WhatsNewButtonText: @Composable RowScope.() -> Unit = {
    Text("Что нового")
}

internal val CloseButtonText: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
}

internal val ClearMarksDescriptionText: @Composable () -> Unit = {
    Text("Будут сняты и связанные отметки посещённых городов или мест, из-за которых этот объект отмечен. Избранное сохранится.")
}

internal val ClearMarksButtonText: @Composable RowScope.() -> Unit = {
    Text("Снять отметки")
}

internal val CancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

/**
 * Drawn at 20.dp, slightly smaller than SettingsIcon; its contentDescription labels the clear
 * action for accessibility services.
 */
internal val ClearSearchIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Close,
        contentDescription = "Очистить поиск",
        modifier = Modifier.size(20.dp)
    )
}

internal val SuggestThisPlaceOutlinedButtonText: @Composable RowScope.() -> Unit = {
    Text("Предложить это место")
}

internal val SortSmallCitiesText: @Composable RowScope.() -> Unit = {
    Text("Свернуть малые города")
}

/**
 * Shows the same label as SuggestPlaceButtonText, but as a separate instance either one can change
 * without affecting the other.
 */
internal val SuggestPlaceOutlinedText: @Composable RowScope.() -> Unit = {
    Text("＋ Предложить место")
}
