package ru.bribevia.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

// App colour palette and font families.
object Oyr {
    /**
     * Hex values are ARGB; the leading FF keeps every colour fully opaque.
     */
    val Paper = Color(0xFFFBF7EF)
    val Paper2 = Color(0xFFF4EDE0)
    val Card = Color(0xFFFFFDF8)
    val Ink = Color(0xFF23211C)
    val Ink6 = Color(0xFF5C574D)
    val Ink4 = Color(0xFF8F887A)
    val Line = Color(0xFFE2D8C6)
    val Sea = Color(0xFF1F4E5F)
    val SeaSoft = Color(0xFFDDE7E8)
    val Cinnabar = Color(0xFFB7412A)
    val Taiga = Color(0xFF4F6F5A)
    val Sand = Color(0xFFE7DCC6)
    val Gold = Color(0xFFC99636)
    val Silver = Color(0xFF8E979B)
    val Bronze = Color(0xFFA9683A)

    /**
     * These are generic platform families, so the actual typeface depends on the device.
     */
    val Serif = FontFamily.Serif
    val Mono = FontFamily.Monospace
}
