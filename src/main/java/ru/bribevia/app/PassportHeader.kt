/*
 * Adds one item to a lazy list showing the user's passport summary: title with an optional ranking
 * badge, a stamp summary line, an optional distance to the author, and a button. The ranking parts
 * read optional keys from the JSON and appear only when those keys are present. The author line
 * appears only when a controller exists and returns a count.
 */
package ru.bribevia.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Passport header item of the list: title row with the ranking badge,
// region stamp count, distance to the author's passport and the action button.
fun LazyListScope.passportHeader(
    json: JSONObject?,
    counts: Map<Kind, Int>,
    stamps: Int,
    catalog: Catalog,
    controller: OnlineController?,
    onEnter: () -> Unit,
    title: String,
) {
    item {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Eyebrow("Ваш паспорт путешественника")
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title all the width left over, which pushes the badge to
                // the right end of the row.
                SerifTitle(title, size = 28, modifier = Modifier.weight(1f))
                // isNull is true both for a missing key and for a JSON null, so the badge is
                // skipped in either case.
                if (json != null && !json.isNull("ahead_percent")) {
                    Column(
                        Modifier
                            .border(1.dp, Oyr.line, RoundedCornerShape(12.dp))
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // toInt truncates the value, so 73.9 is shown as 73%.
                        Text("${json.optDouble("ahead_percent").toInt()}%", color = Oyr.cinnabar, fontFamily = Oyr.serif, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                        Text("позади вас", color = Oyr.ink6, fontSize = 10.sp)
                    }
                }
            }
            // Only "rank" is checked. A missing "participants" makes optInt return 0, giving text
            // such as " · место 5 из 0".
            val rank = if (json != null && !json.isNull("rank")) " · место ${json.optInt("rank")} из ${json.optInt("participants")}" else ""
            // getValue throws if counts has no Kind.REGION entry, so callers must always supply
            // that key.
            Text(
                "${counts.getValue(Kind.REGION)} штампов регионов · $stamps из ${catalog.achievements.size} марок$rank",
                color = Oyr.ink6, fontSize = 12.sp, fontFamily = Oyr.mono,
            )
            // Shown only while the author's region count is ahead of the user's.
            controller?.authorCount(Kind.REGION)?.let { authorRegions ->
                val left = authorRegions - counts.getValue(Kind.REGION)
                // If the author has 40 regions and the user has 37, left is 3. Zero or a negative
                // value hides the line.
                if (left > 0) Text(
                    "До паспорта автора — $left ${plural(left, "регион", "региона", "регионов")}",
                    color = Oyr.taiga, fontSize = 13.sp,
                )
            }
            // The click is passed straight to onEnter, and this item keeps no state of its own.
            Button(
                onClick = onEnter,
                colors = ButtonDefaults.buttonColors(containerColor = Oyr.sea),
            ) { Text("Мои марки") }
        }
    }
}
