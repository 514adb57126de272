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
private fun LeaderList(
    leaders: List<Leader>,
    nick: String,
    showNick: Boolean,
    authorName: String,
    total: Int? = null
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        leaders.forEachIndexed { i, l ->
            // Gap indicator between non-adjacent ranks.
            if (i > 0 && l.index > leaders[i - 1].index + 1) Text("…", color = Oyr.ink4,
                modifier = Modifier.padding(start = 8.dp))

            val name = when {
                // The "you" branch is checked first, so an entry that is both the current user and
                // the author is labelled "Вы", and the nickname is appended only when showNick is
                // set.
                l.you -> "Вы" + if (showNick) " · $nick" else ""
                l.author -> (l.nickname.ifBlank { authorName }) + " · автор проекта"
                else -> l.nickname.ifBlank { "Путешественник" }
            }
            Row(Modifier.fillMaxWidth()
                .background(if (l.you) Oyr.seaSoft else Color.Transparent, RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(l.position.toString(), color = Oyr.ink6, fontSize = 13.sp,
                    fontFamily = Oyr.mono, modifier = Modifier.width(34.dp))
                // Gold marks the author row unless it is the current user's own.
                Text(name, color = if (l.author && !l.you) Oyr.gold else Oyr.ink,
                    fontSize = 14.sp, fontWeight = if (l.you) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // Only the all-time list gets a total, so it shows e.g. "12 из 40" while the
                // recent list shows just "12".
                Text(if (total != null) "${l.visited} из $total" else "${l.visited}",
                    fontSize = 13.sp, fontFamily = Oyr.mono)
            }
        }
    }
}

@Composable
private fun RatingPanel(online: OnlineController, stats: JSONObject, nick: String) {
    // rememberSaveable keeps the chosen tab across configuration changes.
    var mode by rememberSaveable { mutableIntStateOf(0) }                  // 0 = recent, 1 = all
    Panel {
        val authorName = stats.optString("authorName", "")
        when {
            // If the all-time list is null or empty, the recent list is shown even with the
            // all-time tab selected. The text below appears only when both are missing:
            // "Загрузка…" while ratingRecent is null, and the not-enough-travellers note when it
            // is empty.
            mode == 1 && !online.ratingAll.isNullOrEmpty() ->
                LeaderList(online.ratingAll!!, nick, online.showNick, authorName, total = online.totalCastles)
            !online.ratingRecent.isNullOrEmpty() ->
                LeaderList(online.ratingRecent!!, nick, online.showNick, authorName)
            else -> Text(
                if (online.ratingRecent == null) "Загрузка…"
                else "Достаточно активных путешественников ещё не набралось — возвращайтесь позже.",
                color = Oyr.ink6, fontSize = 13.sp)
        }
        Spacer(Modifier.height(8.dp))
        Row {
            Text("Последние поездки",
                color = if (mode == 0) Oyr.sea else Oyr.ink6, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { mode = 0 })
            Spacer(Modifier.width(16.dp))
            Text("За всё время",
                color = if (mode == 1) Oyr.sea else Oyr.ink6, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { mode = 1 })
        }
    }
}
