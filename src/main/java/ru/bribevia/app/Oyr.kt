package ru.bribevia.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

// App colour palette and font families.
object Oyr {
    /**
     * Each value is a 32-bit ARGB literal whose leading 0xFF makes it fully opaque, so any
     * transparency must be applied where it is used.
     */
    val paper = Color(0xFFFBF7EF)
    val paper2 = Color(0xFFF4EDE0)
    val card = Color(0xFFFFFDF8)
    val ink = Color(0xFF23211C)
    val ink6 = Color(0xFF5C574D)
    val ink4 = Color(0xFF8F887A)
    val line = Color(0xFFE2D8C6)
    val sea = Color(0xFF1F4E5F)
    val seaSoft = Color(0xFFDDE7E8)
    val cinnabar = Color(0xFFB7412A)
    val taiga = Color(0xFF4F6F5A)
    val sand = Color(0xFFE7DCC6)
    val gold = Color(0xFFC99636)
    val silver = Color(0xFF8E979B)
    val bronze = Color(0xFFA9683A)
    val walnut = Color(0xFF6B5844)
    /**
     * The numeric suffixes don't follow lightness: ink2 (0x3A) and ink6 (0x5C) are darker than
     * ink3 (0x73) and ink4 (0x8F).
     */
    val ink2 = Color(0xFF3A362F)
    val ink3 = Color(0xFF736C60)
    val line0 = Color(0xFFEFE8DA)
    val line2 = Color(0xFFCFC2AB)
    val ok = Color(0xFF3C7A4E)
    /**
     * Same value as cinnabar, but a separate field, so changing one leaves the other as it is.
     */
    val alert = Color(0xFFB7412A)
    val seaBright = Color(0xFF2C7A94)

    /**
     * These are the platform's generic serif and monospace families.
     */
    val serif = FontFamily.Serif
    val mono = FontFamily.Monospace
}
