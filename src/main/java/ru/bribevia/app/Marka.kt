/*
 * Draws achievement cards in Jetpack Compose. Highlight is a full-width clickable row, and Marka
 * is a stamp-like tile whose background, border, icon tint and caption change depending on whether
 * a tier level was found for the current progress. Both get their icon from achievementIcon and
 * their colors from Oyr, and both pass clicks straight to the caller's lambda. onEntryClick and
 * entryLabel are small helpers for Entry values: one only forwards a call, the other puts a heart
 * before the name.
 */
package ru.bribevia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only invokes the callback with the given entry; it is a plain function, not a composable.
 */
fun onEntryClick(function: (Entry) -> Unit, entry: Entry) {
    function(entry)
}

@Composable
fun entryLabel(entry: Entry) {
    Text(
        text = "♥ " + entry.name,
        fontSize = 13.sp
    )
}

/**
 * The reached flag changes only the icon tint; the title and label render the same either way.
 */
@Composable
internal fun Highlight(achievement: Achievement, label: String, reached: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Oyr.card, RoundedCornerShape(12.dp))
            .border(1.dp, Oyr.line, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = achievementIcon(achievement.icon),
            contentDescription = null,
            modifier = Modifier.size(26.dp),
            tint = if (reached) Oyr.cinnabar else Oyr.ink4)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            Text(
                text = achievement.title,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold)
            Text(
                text = label,
                color = Oyr.ink6,
                fontSize = 12.sp)
        }
        Icon(
            imageVector = Icons.Outlined.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Oyr.ink4)
    }
}

@Composable
fun Marka(achievement: Achievement, progress: AchievementProgress, modifier: Modifier, onClick: () -> Unit) {
    // The reached tier decides the stamp's level; null means nothing reached yet
    val tier = achievement.tiers.getOrNull(progress.reached)
    // Level is null whenever progress.reached falls outside tiers. With three tiers, reached 0
    // picks the first tier, while 3 or -1 gives null and the greyed-out look.
    val level: String? = tier?.level
    // Called even when level is null; the result colors the faded border and the caption in both
    // states.
    val levelColor: Color = levelColor(level)
    Column(
        modifier = modifier
            .background(
                if (level != null) Oyr.card else Oyr.paper2,
                RoundedCornerShape(4.dp)
            )
            .border(2.dp,
                levelColor.copy(alpha = if (level != null) 1.0f else 0.35f),
                RoundedCornerShape(4.dp))
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(
            imageVector = achievementIcon(achievement.icon),
            contentDescription = null,
            modifier = Modifier.size(34.dp),
            tint = if (level != null) levelColor else Oyr.ink4)
        Text(
            text = achievement.title,
            color = if (level != null) Oyr.ink else Oyr.ink6,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Oyr.serif,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2)
        // Shows the raw counts with no clamping, for example 2 / 5.
        Text(
            text = progress.done.toString() + " / " + progress.total.toString(),
            color = Oyr.ink6,
            fontSize = 11.sp,
            fontFamily = Oyr.mono)
        // The fallback caption is used both when no level was found and when achievementLevels has
        // no name for the level.
        var levelName: String? = null
        if (level != null) {
            levelName = achievementLevels[level]
        }
        if (levelName == null) {
            levelName = "не получено"
        }
        Text(
            text = levelName,
            color = levelColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold)
    }
}
