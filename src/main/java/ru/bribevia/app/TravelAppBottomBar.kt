/*
 * Keeps navigation state in Compose state holders: one helper records which entry is open as a
 * single string key, and the bottom bar reads and writes the selected tab index in a shared
 * MutableIntState, so both the bar and any screen reading that state change together when a tab is
 * tapped.
 */
package ru.bribevia.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Opening an entry clears the other key and stores the entry as "kind:id".
fun openEntry(clearedKey: MutableState<String?>, entryKey: MutableState<String?>, entry: Entry) {
    clearedKey.value = null
    // The key joins kind and id with a colon, so kind "a" and id 7 give "a:7".
    entryKey.value = "${entry.kind}:${entry.id}"
}

// Bottom navigation bar; the state holds the index of the selected tab.
@Composable
fun TravelAppBottomBar(state: MutableIntState) {
    // Labels and icons are paired by list index, and that index is the tab number stored in state:
    // 0, 1 or 2. Any other value highlights no tab.
    NavigationBar(
        containerColor = Oyr.card,
        content = {
            val labels = listOf("Места", "Карта", "Паспорт")
            val icons = listOf(Icons.Outlined.Explore, Icons.Outlined.Map, Icons.Outlined.Book)
            labels.forEachIndexed { i, label ->
                val selected = state.intValue == i
                // Keying remember on state and i reuses the same click lambda across
                // recompositions.
                NavigationBarItem(
                    selected = selected,
                    onClick = remember(state,i) { { state.intValue = i } },
                    icon = { Icon(icons[i], contentDescription = label) },
                    label = { Text(label) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = Oyr.sea,
                        selectedTextColor = Oyr.sea,
                        indicatorColor = Oyr.seaSoft,
                    ),
                )
            }
        },
    )
}
