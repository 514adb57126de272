/*
 * Draws a ring chart of visited places against a total. VisitProgressChart works only from its
 * arguments. It clamps the count first, so the ring, the percent and the number below always
 * agree.
 */
package ru.bribevia.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

private val Green = Oyr.sea
private val Ink = Oyr.ink

@Composable
fun VisitProgressChart(
    label: String,
    visited: Int,
    total: Int,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The count is clamped to the range 0 to max(total, 0), and a total of 0 or less gives a 0
    // share without dividing. For example, visited 12 of total 10 shows 10 and 100%.
    val shown = visited.coerceIn(0, total.coerceAtLeast(0))
    // A share of 3 in 1000 gives "0,3%", because the Russian locale uses a decimal comma. A share
    // of 15 in 1000 truncates to "1%".
    val raw = if (total > 0) shown.toFloat() / total.toFloat() else 0f
    // Below one percent, show one decimal so a small share doesn't read as 0%
    val percentText =
        if (raw > 0f && raw < 0.01f) String.format(Locale.forLanguageTag("ru-RU"), "%.1f%%", raw * 100f)
        else "${(raw * 100).toInt()}%"
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(label, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        // aspectRatio(1f) keeps the box square, so the indicator draws a circle and the percent
        // text sits centred inside it.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f), contentAlignment = Alignment.Center) {
            // The semantics description lets screen readers announce the clamped count and total,
            // not just a bare progress value.
            CircularProgressIndicator(
                progress = { raw },
                modifier = Modifier.fillMaxSize().semantics { contentDescription = "$label: посещено $shown из $total" },
                color = color,
                trackColor = color.copy(alpha = 0.12f),
                strokeCap = StrokeCap.Round,
                strokeWidth = 7.dp,
            )
        Text(percentText, color = color, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        }
        // This shows the clamped count rather than the raw visited argument, so it matches the
        // ring and the percent.
        Text(shown.toString(), color = Ink, fontSize = 23.sp, fontWeight = FontWeight.Bold)
        Text("из $total", color = Color(0xFF6F7F75), fontSize = 12.sp)
    }
}
