/*
 * Supplies the entry details card's share and close icons and two button labels as reusable
 * composable lambdas. The icons take no receiver, while the labels extend RowScope so they fit a
 * row-shaped content slot.
 */
package ru.bribevia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Suppress("ktlint:standard:class-naming")
object ComposableSingletonsEntryDetails {
    /**
     * contentDescription gives screen readers a label, because the icon shows no text.
     */
    internal val `shareIcon`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Share,
            contentDescription = "Поделиться ссылкой на карточку"
        )
    }


    internal val `closeIcon`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "Закрыть карточку"
        )
    }


    /**
     * Only this label fixes its own color and 13 sp size; the others keep the surrounding text
     * style.
     */
    internal val `reportErrorText`: @Composable RowScope.() -> Unit = {
        Text("\u2691 Сообщить об ошибке", color = Oyr.ink6, fontSize = 13.sp)
    }


    internal val `closeText`: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }
}
