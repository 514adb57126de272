/*
 * Builds the catalog screen's kind tabs and search bar, plus small factories and accessors for the
 * Compose state they share. A caller creates each state once with the new… functions and passes
 * the same objects into the composables. KindTabs reads and writes the selected kind index.
 * SearchBar reads and writes the query text and hands the selected index on to the field
 * decoration. Reading state through these accessors during composition makes Compose redraw the
 * tabs and bar when the values change.
 */
package ru.bribevia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Positions must line up with Kind.entries: tab i shows title i but counts
 * catalog.entries(Kind.entries[i]). Reordering either list mislabels the counts, and a Kind with
 * fewer than three entries throws when the tabs compose.
 */
private val kindTitles = listOf("Регионы", "Города", "Места")

internal fun ignoreEntry(entry: Entry) {
}

/**
 * Starts at 0, so the first tab (Kind.entries[0]) is selected until another tab is clicked.
 */
internal fun newSelectedKindState(): MutableIntState = mutableIntStateOf(0)

private fun selectedKind(state: MutableIntState): Int = state.intValue

private fun setSelectedKind(state: MutableIntState, value: Int) { state.intValue = value }

/**
 * Starts empty, which keeps the clear button in SearchBar hidden at first.
 */
internal fun newQueryState(): MutableState<String> = mutableStateOf("")

private val Green = Oyr.sea
private val Ink = Oyr.ink

private fun query(state: MutableState<String>): String = state.value

private fun setQuery(state: MutableState<String>, value: String) { state.value = value }

internal fun newSecondIntState(): MutableIntState = mutableIntStateOf(0)

private fun secondInt(state: MutableIntState): Int = state.intValue

/**
 * All three flag states start false, and each has its own private getter and setter.
 */
internal fun newFirstFlagState(): MutableState<Boolean> = mutableStateOf(false)

private fun firstFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun newSecondFlagState(): MutableState<Boolean> = mutableStateOf(false)

private fun secondFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun newThirdFlagState(): MutableState<Boolean> = mutableStateOf(false)

private fun thirdFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setThirdFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Each selector returns one field of the entry typed as a nullable Comparable, so all three share
 * one function type and can stand in for one another.
 */
internal fun bySubtitle(entry: Entry): Comparable<*>? = entry.subtitle

internal fun byRegionId(entry: Entry): Comparable<*>? = entry.regionId

internal fun byName(entry: Entry): Comparable<*>? = entry.name

@Composable
internal fun KindTabs(catalog: Catalog, state: MutableIntState, set: Set<String>) {
    kindTitles.forEachIndexed { i, title ->
        val list = catalog.entries(Kind.entries[i])
        // Reading the state here subscribes this tab to recomposition whenever the selected index
        // changes.
        val selected = selectedKind(state) == i
        Tab(
            selected = selected,
            onClick = { setSelectedKind(state, i) },
            modifier = Modifier.height(42.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    title,
                    color = if (selectedKind(state) == i) Oyr.sea else Oyr.ink6,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = Oyr.serif,
                )
                // Visited entries of this kind out of all of them
                val visited = list.count { entry -> entry.id in set }
                // Shows visited over total: 3 of 10 entries whose ids are in the set gives "3/10",
                // and a kind with no entries shows "0/0".
                Text(
                    "$visited/${list.size}",
                    color = Oyr.ink4,
                    fontSize = 10.sp,
                    maxLines = 1,
                    fontFamily = Oyr.mono,
                )
            }
        }
    }
}

@Composable
internal fun SearchBar(state: MutableState<String>, state1: MutableIntState) {
    Row(
        modifier = Modifier
            .heightIn(min = 40.dp)
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.Search,
            contentDescription = null,
            tint = Green,
            modifier = Modifier.size(20.dp),
        )

        val value = query(state)
        // BasicTextField takes no colour from the Material theme, so the ambient style is copied
        // with the ink colour and a 14 sp size.
        val textStyle = LocalTextStyle.current.copy(color = Ink, fontSize = 14.sp)
        // Edits go straight into the query state through setQuery, and the decoration receives
        // both states so it can draw around the inner field.
        BasicTextField(
            value = value,
            onValueChange = { next -> setQuery(state, next) },
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            singleLine = true,
            textStyle = textStyle,
            decorationBox = { inner -> SearchFieldDecoration(state, state1, inner) },
        )
        // The clear button appears only while the query has text. Typing "a" shows it, and
        // clearing the query removes it on the next recomposition.
        if (query(state).isNotEmpty()) {
            IconButton(
                onClick = {
                    clearQuery(state)
                },
            ) { Icon(Icons.Outlined.Close, null, tint = Green) }
        }
    }
}
