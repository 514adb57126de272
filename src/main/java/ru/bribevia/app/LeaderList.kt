/*
 * Renders a leaderboard as a column of rows, one per Leader, each showing its position, a display
 * name and a visited count. The current user's row is highlighted and bolded, and the author's row
 * is gold unless it is also the user's. An ellipsis line marks skipped index values between
 * consecutive entries.
 */
package ru.bribevia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// ---- Leaderboard ----

@Composable
internal fun LeaderList(
    leaders: List<Leader>,
    nick: String,
    showNick: Boolean,
    authorName: String,
    total: Int? = null
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Each entry is compared only with the one before it, so the ellipsis appears only when
        // the list is in ascending index order: indices 3 then 8 show "…", while 3 then 4 do not.
        leaders.forEachIndexed { i, l ->
            // Gap indicator between non-adjacent ranks.
            if (i > 0 && l.index > leaders[i - 1].index + 1) Text("…", color = Oyr.ink4,
                modifier = Modifier.padding(start = 8.dp))

            // The you case is checked first, so if the user is also the author the row reads "Вы",
            // not the author label.
            val name = when {
                l.you -> "Вы" + if (showNick) " · $nick" else ""
                l.author -> (l.nickname.ifBlank { authorName }) + " · автор проекта"
                else -> l.nickname.ifBlank { "Путешественник" }
            }
            Row(Modifier.fillMaxWidth()
                .background(if (l.you) Oyr.seaSoft else Color.Transparent, RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Shows position, while the gap check uses index. The fixed 34dp width keeps names
                // aligned across rows.
                Text(l.position.toString(), color = Oyr.ink6, fontSize = 13.sp,
                    fontFamily = Oyr.mono, modifier = Modifier.width(34.dp))
                // weight(1f) with a single ellipsized line lets long names shrink so the count
                // stays visible.
                Text(name, color = if (l.author && !l.you) Oyr.gold else Oyr.ink,
                    fontSize = 14.sp, fontWeight = if (l.you) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // With total 40 and visited 12 this shows "12 из 40", and without total just "12".
                Text(if (total != null) "${l.visited} из $total" else "${l.visited}",
                    fontSize = 13.sp, fontFamily = Oyr.mono)
            }
        }
    }
}
