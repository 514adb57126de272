package ru.bribevia.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Castle
import androidx.compose.material.icons.outlined.Church
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Landscape
import androidx.compose.material.icons.outlined.LocationCity
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Park
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Water
import androidx.compose.ui.graphics.vector.ImageVector

/** The picture of an achievement, by the `icon` name of achievements.json; unknown names get a cup. */
fun achievementIcon(name: String): ImageVector = when (name) {
    "kremlin" -> Icons.Outlined.Castle
    "unesco" -> Icons.Outlined.AccountBalance
    "region" -> Icons.Outlined.Map
    "city" -> Icons.Outlined.LocationCity
    "place" -> Icons.Outlined.Place
    "church", "monastery" -> Icons.Outlined.Church
    "nature", "park" -> Icons.Outlined.Park
    "mountain" -> Icons.Outlined.Landscape
    "water", "lake", "sea" -> Icons.Outlined.Water
    else -> Icons.Outlined.EmojiEvents
}
