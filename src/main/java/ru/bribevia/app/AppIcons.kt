package ru.bribevia.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.Map
import androidx.compose.ui.graphics.vector.ImageVector

// Icons of the app's own bars, named after what they stand for.
object AppIcons {
    val List: ImageVector get() = Icons.AutoMirrored.Outlined.List
    val Map: ImageVector get() = Icons.Outlined.Map
}
