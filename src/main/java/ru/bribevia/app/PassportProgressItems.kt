/*
 * Renders the passport screen's list items as composables scoped to a lazy list.
 * passportProgressItem stacks one panel per Kind, showing a visited count against the catalog
 * total, a coloured bar, a percentage and an optional rank from the rating JSON. The rating and
 * most-visited items hand their arguments straight to RatingPanel and MostVisited.
 */
package ru.bribevia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.util.Locale

/**
 * Labels pair with Kind.entries by index, so their order and count must match that enum.
 */
private val kindLabels = listOf("Регионы", "Города", "Места")

@Composable
fun LazyItemScope.passportProgressItem(catalog: Catalog, visited: Map<Kind, Number>, rating: JSONObject?) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Kind.entries.forEachIndexed { i, kind ->
                val total = catalog.entries(kind).size
                // getValue throws if visited lacks a kind, so callers must supply every Kind.
                val opened = visited.getValue(kind).toInt()
                // Rating sections are keyed by lowercase kind name, e.g. REGION reads "region"; a
                // missing or non-object entry gives null.
                val mine: JSONObject? = rating?.optJSONObject(kind.name.lowercase())
                Panel(Modifier.testTag("progress-$kind")) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            kindLabels[i].uppercase(), color = Oyr.ink6, fontSize = 11.sp, letterSpacing = 1.2.sp,
                            modifier = Modifier.weight(1f),
                        )
                        Text(
                            "$opened", fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = Oyr.serif,
                        )
                        Text(" из $total", fontSize = 13.sp, color = Oyr.ink6, modifier = Modifier.padding(bottom = 4.dp))
                    }
                    // The when is an exhaustive expression, so a new Kind needs a colour here as
                    // well as a label.
                    OyrBar(opened, total, color = when (kind) {
                        Kind.REGION -> Oyr.taiga
                        Kind.CITY -> Oyr.sea
                        Kind.PLACE -> Oyr.cinnabar
                    })
                    Row {
                        // The zero-total guard avoids a division by zero; 7 of 20 gives 35.0,
                        // printed with the ru-RU comma as "35,0% открыто".
                        val pct = if (total > 0) opened * 100.0 / total else 0.0
                        Text(
                            String.format(Locale.forLanguageTag("ru-RU"), "%.1f%% открыто", pct),
                            fontSize = 12.sp, color = Oyr.ink6, modifier = Modifier.weight(1f),
                        )
                        // A rank shows only when present and not JSON null; a missing participants
                        // count prints as 0.
                        if (mine != null && !mine.isNull("rank")) {
                            Text(
                                "место ${mine.optInt("rank")} из ${mine.optInt("participants")}",
                                fontSize = 12.sp, color = Oyr.ink6,
                            )
                        }
                    }
                }
            }
        }
    }

@Composable
fun LazyItemScope.passportRatingItem(controller: OnlineController, rating: JSONObject?, version: String) {
        // Thin wrapper so the rating panel can sit as a lazy-list item.
        RatingPanel(controller, rating, version)
    }

@Composable
fun LazyItemScope.passportMostVisitedItem(catalog: Catalog, rating: JSONObject?, onPick: (Entry) -> Unit) {
        MostVisited(catalog, rating, onPick)
    }
