/*
 * Builds the content of a searchable list screen in Compose: a hint for the search field, small
 * click handlers that change caller-owned state, and a LazyListScope extension that emits the
 * list's items. PlacesList turns entries into keyed lazy items and inserts a header before each
 * run of cities from one region. It then adds optional rows for small cities, a fold button and a
 * suggest button, chosen from the kind, the query and shared MutableState values. EmptyState and
 * SubtitleText draw the no-results message and the region headers.
 */
package ru.bribevia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Search field decoration: a hint naming what the current tab searches for, shown while the
// query is empty, drawn under the field's own text.
@Composable
internal fun SearchFieldDecoration(
  query: MutableState<String>,
  placeTab: MutableIntState,
  inner: @Composable () -> Unit,
) {
  Box {
    if (query.value.isEmpty()) {
      // placeTab.intValue must be 0, 1 or 2, since it indexes a three-word list; any other value
      // throws.
      val word = listOf("регион", "город", "место")[placeTab.intValue]
      Text(
        text = "\u041D\u0430\u0439\u0442\u0438 $word\u2026",
        fontSize = 14.sp,
        color = Oyr.ink4,
      )
    }
    inner()
  }
}

// Click handlers of the search field and the filter row.
internal fun clearQuery(query: MutableState<String>) {
  query.value = ""
}

/**
 * PlacesList shows the fold button only while this holds 0.
 */
private fun selectSmallCity(smallCityId: MutableIntState, index: Int) {
  smallCityId.intValue = index
}

private fun switchFirstToggle(firstToggle: MutableState<Boolean>) {
  firstToggle.value = !firstToggle.value
}

private fun switchSecondToggle(secondToggle: MutableState<Boolean>) {
  secondToggle.value = !secondToggle.value
}

private val Green = Oyr.sea

/**
 * Not composable itself; it adds items inside a lazy list builder. Every key must be unique in the
 * list, so entry ids must not repeat or equal the fixed keys used below.
 */
private fun LazyListScope.PlacesList(
  items: List<Entry>,
  cityCount: Int,
  kind: Kind,
  foldable: Boolean,
  onSuggest: ((String) -> Unit)?,
  query: MutableState<String>,
  groupByRegion: Boolean,
  saved: Set<String>,
  visited: Set<String>,
  hidden: Set<String>,
  rated: Set<String>,
  onToggleSaved: (String) -> Unit,
  onToggleVisited: (String) -> Unit,
  onToggleHidden: (String) -> Unit,
  onRate: (String) -> Unit,
  showSmall: MutableState<Boolean>,
  smallCityId: MutableIntState,
) {
  // With no entries, only the empty-state item appears, but the small-cities row can still follow
  // when cityCount is positive.
  if (items.isEmpty()) {
    item { EmptyState(kind, onSuggest, query) }
  }
  items.forEachIndexed { index, entry ->
    // Cities grouped by region get a region header before the first city of each region.
    val groupWithPrevious =
      index > 0 &&
        items[index - 1].regionId == entry.regionId
    // Only adjacent regionIds are compared, so headers assume entries arrive sorted by region:
    // regions A, A, B give headers before index 0 and index 2.
    if (kind == Kind.CITY && groupByRegion && !groupWithPrevious) {
      item(key = "group-${entry.regionId}") { SubtitleText(entry) }
    }
    item(key = entry.id) {
      EntryRow(
        entry,
        saved,
        visited,
        hidden,
        rated,
        groupByRegion,
        onToggleSaved,
        onToggleVisited,
        onToggleHidden,
        onRate,
      )
    }
  }
  if (cityCount > 0) {
    item(key = "small-cities") { SmallCitiesRow(showSmall, cityCount) }
  }
  // Fold appears only for an expanded, foldable city list with a blank query and no small city
  // chosen.
  if (
    kind == Kind.CITY &&
      foldable &&
      showSmall.value &&
      query.value.isBlank() &&
      smallCityId.intValue == 0
  ) {
    item(key = "small-fold") { SmallFoldButton(showSmall) }
  }
  // Needs a non-empty list because EmptyState offers its own suggest button.
  if (kind == Kind.PLACE && onSuggest != null && items.isNotEmpty()) {
    item(key = "suggest") { SuggestButton(onSuggest) }
  }
}

@Composable
private fun LazyItemScope.EmptyState(
  kind: Kind,
  onSuggest: ((String) -> Unit)?,
  query: MutableState<String>,
) {
  Column(
    modifier = Modifier.padding(vertical = 30.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    Text(
      text = "\u041D\u0438\u0447\u0435\u0433\u043E \u043D\u0435 \u043D\u0430\u0439\u0434\u0435\u043D\u043E. " +
        "\u041F\u043E\u043F\u0440\u043E\u0431\u0443\u0439\u0442\u0435 \u0434\u0440\u0443\u0433\u043E\u0439 " +
        "\u0437\u0430\u043F\u0440\u043E\u0441 \u0438\u043B\u0438 \u0444\u0438\u043B\u044C\u0442\u0440.",
      color = Oyr.ink6,
    )
    if (kind == Kind.PLACE && onSuggest != null) {
      OutlinedButton(
        onClick = { onSuggest(query.value.trim()) },
      ) { Text("\u041F\u0440\u0435\u0434\u043B\u043E\u0436\u0438\u0442\u044C") }
    }
  }
}

@Composable
private fun LazyItemScope.SubtitleText(item: Entry) {
  // The header text is the subtitle of the first entry in its region.
  Text(
    text = item.subtitle,
    modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
    color = Green,
    fontSize = 14.sp,
    fontWeight = FontWeight.SemiBold,
    fontFamily = Oyr.serif,
  )
}
