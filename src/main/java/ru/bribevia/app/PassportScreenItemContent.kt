/*
 * Draws one row of a lazy grid of entries. invoke takes the row at index, then draws a bordered,
 * clickable tile for each entry, and a tap passes that entry to openDetails. Each tile shows a
 * stamp and the entry name. The visited and complete id sets decide the stamp label, its flags and
 * the name colour. Empty spacers fill out rows shorter than three, so tiles keep the same width
 * from row to row.
 */
package ru.bribevia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * items holds the rows in display order; visited and complete are matched against each entry's id.
 */
internal class PassportScreenItemContent(
    private val items: List<List<Entry>>,
    private val openDetails: (Entry) -> Unit,
    private val visited: Set<String>,
    private val complete: Set<String>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index : Int) {
        // index must lie inside items, or List.get throws IndexOutOfBoundsException.
        val row = items[index]
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            row.forEach { item ->
                val isVisited = item.id in visited
                val isComplete = item.id in complete
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Oyr.card)
                        .border(1.dp, Oyr.line, RoundedCornerShape(12.dp))
                        .clickable { openDetails(item) }
                        .padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The complete label is checked first, so an id in both sets shows the
                    // complete text, while done still follows visited alone.
                    Stamp(
                        text = when {
                            isComplete -> "ВСЕ ГОРОДА"
                            isVisited -> "ПОСЕЩЕНО"
                            else -> "ОТМЕТИТЬ"
                        },
                        done = isVisited,
                        complete = isComplete,
                        small = true,
                    )
                    Text(
                        item.name,
                        color = when {
                            // Visited names are drawn in ink and all others in ink6.
                            isVisited -> Oyr.ink
                            else -> Oyr.ink6
                        },
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3
                    )
                }
            }
            // Fill a short row with empty cells so tiles keep equal width
            repeat(3 - row.size) {
                // Example: a two-entry row adds one spacer, and three equal weights give each tile
                // a third of the width. With more than three entries the count is negative and
                // repeat adds nothing.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
