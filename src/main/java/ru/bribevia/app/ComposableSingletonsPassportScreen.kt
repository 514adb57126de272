/*
 * Holds fixed composable lambdas for the passport screen: button labels and a placeholder list
 * item. Each one is a property of a singleton object, so it is created once and the same lambda is
 * reused by every caller.
 */
package ru.bribevia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Fixed button and list-item contents shown on the passport screen. */
internal object ComposableSingletonsPassportScreen {
    /**
     * The RowScope receiver lets it fill the content slot of a row-based composable, such as a
     * Material3 Button.
     */
    val sharePassportLabel: @Composable RowScope.() -> Unit =
        {
            Text("↗ Поделиться паспортом")
        }

    /**
     * The LazyItemScope receiver means it belongs inside a lazy list item; it uses the muted
     * Oyr.ink6 colour at 13 sp.
     */
    val emptyStampsText: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                "Пока нет полученных марок. Первый штамп — самый важный.",
                color = Oyr.ink6,
                fontSize = 13.sp,
            )
        }

    val signInCompareLabel: @Composable RowScope.() -> Unit =
        {
            Text("Войти и сравнить")
        }

    val showNicknameLabel: @Composable RowScope.() -> Unit =
        {
            Text("Показывать мой ник")
        }

    /**
     * Unlike the label above, it sets its own muted colour and a smaller 12 sp size.
     */
    val hideNicknameLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                "Скрыть мой ник в рейтинге",
                color = Oyr.ink6,
                fontSize = 12.sp,
            )
        }
}
