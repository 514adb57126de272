/*
 * Holds the update prompt's two button labels as RowScope composable lambdas, each built once when
 * the object is first accessed and then reused.
 */
package ru.bribevia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:class-naming")
object ComposableSingletonsAppUpdates {
    internal val `downloadUpdateText`: @Composable RowScope.() -> Unit = {
        Text("Скачать обновление")
    }


    internal val `laterText`: @Composable RowScope.() -> Unit = {
        Text("Позже")
    }
}
