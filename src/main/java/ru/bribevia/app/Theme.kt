/*
 * Defines the app's Material 3 theme and a small set of styled composables built on the Oyr
 * palette and fonts. OyrColors and OyrTypography feed OyrTheme, which wraps content in
 * MaterialTheme. Text, panel, stamp, progress bar and chip helpers read colors straight from Oyr
 * rather than from MaterialTheme, so they look the same even outside OyrTheme. levelColor maps a
 * level string to a palette color.
 */
package ru.bribevia.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Maps palette entries onto Material 3 roles; error reuses cinnabar, the same color as secondary,
 * and the high and highest container roles both use card.
 */
val OyrColors: ColorScheme = lightColorScheme(
    primary = Oyr.sea,
    onPrimary = Color.White,
    primaryContainer = Oyr.seaSoft,
    onPrimaryContainer = Oyr.sea,
    secondary = Oyr.cinnabar,
    onSecondary = Color.White,
    secondaryContainer = Oyr.sand,
    onSecondaryContainer = Oyr.ink,
    tertiary = Oyr.taiga,
    background = Oyr.paper,
    onBackground = Oyr.ink,
    surface = Oyr.card,
    onSurface = Oyr.ink,
    surfaceVariant = Oyr.paper2,
    onSurfaceVariant = Oyr.ink6,
    error = Oyr.cinnabar,
    outline = Oyr.line,
    outlineVariant = Oyr.line,
    surfaceContainer = Oyr.paper2,
    surfaceContainerHigh = Oyr.card,
    surfaceContainerHighest = Oyr.card,
    surfaceContainerLow = Oyr.paper,
)

/**
 * Starts from the default Material 3 Typography and replaces only six display, headline and title
 * roles with the serif family at SemiBold; body and label roles keep their default fonts.
 */
val OyrTypography = Typography().let { base ->
    fun TextStyle.serif() = copy(fontFamily = Oyr.serif, fontWeight = FontWeight.SemiBold)
    base.copy(
        displaySmall = base.displaySmall.serif(),
        headlineLarge = base.headlineLarge.serif(),
        headlineMedium = base.headlineMedium.serif(),
        headlineSmall = base.headlineSmall.serif(),
        titleLarge = base.titleLarge.serif(),
        titleMedium = base.titleMedium.serif(),
    )
}

@Composable
fun OyrTheme(content: @Composable () -> Unit) {
    // Any composable placed inside this call gets these colors and text styles from MaterialTheme.
    MaterialTheme(colorScheme = OyrColors, typography = OyrTypography, content = content)
}

@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier, color: Color = Oyr.cinnabar) {
    // Text is uppercased here, so callers may pass any case.
    Text(
        text = text.uppercase(),
        modifier = modifier,
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.4.sp,
    )
}

@Composable
fun SerifTitle(text: String, size: Int = 22, modifier: Modifier = Modifier) {
    // Line height scales with size at 1.2 times, so the default 22 gives 26.4 sp.
    Text(
        text = text,
        modifier = modifier,
        color = Oyr.ink,
        fontSize = size.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = Oyr.serif,
        lineHeight = (size * 1.2).sp,
    )
}

@Composable
fun Panel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Oyr.card,
        border = BorderStroke(1.dp, Oyr.line),
    ) {
        // The padding sits inside the rounded border, and the children are spaced 10 dp apart.
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

/** Seal-like label; tilted with a bolder outline once done, gold when complete. */
@Composable
fun Stamp(text: String, done: Boolean, modifier: Modifier = Modifier, complete: Boolean = false, small: Boolean = false) {
    // complete is checked first, so it wins over done; complete with done false gives a gold label
    // that is not tilted and has a thin border at half opacity.
    val color = when {
        complete -> Oyr.gold
        done -> Oyr.cinnabar
        else -> Oyr.ink4
    }
    // Clipping comes before border and background, so the gold tint stays inside the rounded
    // corners.
    Box(
        modifier = modifier
            .rotate(if (done) -6f else 0f)
            .clip(RoundedCornerShape(6.dp))
            .border(if (done) 2.dp else 1.dp, color.copy(alpha = if (done) 1f else 0.5f), RoundedCornerShape(6.dp))
            .background(if (complete) Oyr.gold.copy(alpha = 0.08f) else Color.Transparent)
            .padding(horizontal = if (small) 4.dp else 8.dp, vertical = if (small) 1.dp else 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = color.copy(alpha = if (done) 1f else 0.7f),
            fontSize = if (small) 9.sp else 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Oyr.mono,
            letterSpacing = 1.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

@Composable
fun OyrBar(value: Int, total: Int, modifier: Modifier = Modifier, color: Color = Oyr.sea, height: Dp = 6.dp) {
    // Guards against division by zero and clamps the fraction: 3 of 4 gives 0.75, 5 of 4 gives 1,
    // a negative value gives 0, and total 0 gives an empty bar.
    val fraction = if (total > 0) (value.toFloat() / total).coerceIn(0f, 1f) else 0f
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(height))
            .background(Oyr.sand),
        contentAlignment = Alignment.TopStart,
    ) {
        // The filled part takes the given fraction of the track width and keeps its rounded ends.
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction)
                .fillMaxHeight()
                .clip(RoundedCornerShape(height))
                .background(color),
        )
    }
}

@Composable
fun OyrChip(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(text, fontSize = 13.sp) },
        modifier = modifier,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Oyr.card,
            labelColor = Oyr.ink,
            selectedContainerColor = Oyr.sea,
            selectedLabelColor = Color.White,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = Oyr.line,
            selectedBorderColor = Oyr.sea,
        ),
    )
}

/**
 * Matching is exact and case-sensitive, so null, "Gold" or any unknown level falls back to ink4.
 */
fun levelColor(level: String?): Color = when (level) {
    "bronze" -> Oyr.bronze
    "silver" -> Oyr.silver
    "gold" -> Oyr.gold
    else -> Oyr.ink4
}
