/*
 * Keeps the entry media view's Back and Next labels and three source-link labels as RowScope
 * composable lambdas, each created once with the object.
 */
package ru.bribevia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Suppress("ktlint:standard:class-naming")
object ComposableSingletonsEntryMedia {
    internal val `backText`: @Composable RowScope.() -> Unit = {
        Text("\u2190 Назад")
    }


    internal val `nextText`: @Composable RowScope.() -> Unit = {
        Text("Далее \u2192")
    }


    /**
     * All three link labels share an 11 sp size, smaller than the unsized Back and Next labels,
     * which keep the default style.
     */
    internal val `openPhotoText`: @Composable RowScope.() -> Unit = {
        Text("Открыть фото", fontSize = 11.sp)
    }


    internal val `photoSourceText`: @Composable RowScope.() -> Unit = {
        Text("Источник фото и лицензия", fontSize = 11.sp)
    }


    internal val `gerbSourceText`: @Composable RowScope.() -> Unit = {
        Text("Герб \u00b7 источник", fontSize = 11.sp)
    }
}
