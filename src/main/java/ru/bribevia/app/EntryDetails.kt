package ru.bribevia.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

private val Green = Oyr.sea

/**
 * The card of one entry, over the whole screen: what it is, its pictures and facts, what lies near,
 * the marks it counts for, its sources, and the user's own marks. Every action goes through [card];
 * links open through one [EntryDetailsOpenLink], which flags a link nothing could open.
 */
@Composable
fun EntryDetails(entry: Entry, onClose: () -> Unit, card: CardContext) {
    val uriHandler = LocalUriHandler.current
    val linkError = remember(entry) { mutableStateOf(false) }
    val openLink = remember(uriHandler, linkError) { EntryDetailsOpenLink(uriHandler, linkError) }
    val catalog = card.catalog
    val cells = remember(entry, catalog) { cardCells(entry, catalog) }
    val near = remember(entry, catalog) { nearby(entry, catalog) }
    // Place marks count places, the others count regions; the kind check keeps ids of one kind
    // from matching targets of the other.
    val counting = remember(entry, catalog) {
        catalog.achievements.filter { it.placeTargets == (entry.kind == Kind.PLACE) && entry.id in it.targets }
    }
    val visited = entry.id in card.visited
    val cities = if (entry.kind == Kind.REGION) regionCities(entry.id, catalog, card.visited) else null

    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize().testTag("entry-details"), color = Oyr.paper) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Eyebrow(kindLabel(entry), Modifier.weight(1f))
                    IconButton(onClick = { card.share(entry) }, content = ComposableSingletonsEntryDetails.shareIcon)
                    IconButton(onClick = onClose, content = ComposableSingletonsEntryDetails.closeIcon)
                }
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        if (entry.kind == Kind.REGION) RegionEmblem(entry, Modifier.size(44.dp))
                        Column(Modifier.weight(1f)) {
                            SerifTitle((if (entry.info.authorChoice) "★ " else "") + entry.name, 26)
                            val subtitle = listOfNotNull(
                                entry.subtitle.takeIf { it.isNotBlank() },
                                "Столица региона".takeIf { entry.capital },
                            )
                            if (subtitle.isNotEmpty()) Text(subtitle.joinToString(" · "), color = Oyr.ink6, fontSize = 13.sp)
                        }
                        Stamp(
                            if (cities?.complete == true) "ВСЕ ГОРОДА" else if (visited) "ПОСЕЩЕНО" else "НЕ ОТМЕЧЕНО",
                            visited,
                            complete = cities?.complete == true,
                        )
                    }
                    if (entry.kind == Kind.PLACE) placeRatingLabel(entry.info)?.let { label ->
                        Text(label, color = Oyr.gold, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }

                    EntryPhoto(entry, openLink)

                    if (entry.description.isNotBlank()) Text(entry.description, color = Oyr.ink, fontSize = 15.sp, lineHeight = 21.sp)
                    AuthorMarks(entry, card)

                    if (cells.isNotEmpty()) FactCells(cells, card.open)
                    if (entry.info.facts.isNotEmpty()) Panel {
                        Eyebrow("Факты")
                        entry.info.facts.forEach { Text("• $it", color = Oyr.ink, fontSize = 14.sp) }
                    }
                    MarkButtons(entry, card, visited)

                    if (cities != null && cities.total > 0) RegionCitiesPanel(cities, card)
                    near?.let { group ->
                        Panel {
                            Eyebrow(group.title)
                            group.entries.forEach { EntryLine(it, it.id in card.visited, card.open) }
                        }
                    }
                    if (counting.isNotEmpty()) Panel {
                        Eyebrow("Считается в марках")
                        counting.forEach { AchievementLine(it, it.progress(card.visited), card.openAchievement) }
                    }

                    SourceLinks(entry.info, openLink)
                    if (linkError.value) Text("Не удалось открыть ссылку", color = Oyr.alert, fontSize = 12.sp)
                }
                HorizontalDivider(color = Oyr.line)
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = { card.report(entry) }, content = ComposableSingletonsEntryDetails.reportErrorText)
                    TextButton(onClick = onClose, content = ComposableSingletonsEntryDetails.closeText)
                }
            }
        }
    }
}

private fun kindLabel(entry: Entry): String = when (entry.kind) {
    Kind.REGION -> "Регион"
    Kind.CITY -> "Город"
    Kind.PLACE -> "Место"
}

/** The author's pick and note, a traveller's suggestion, and the author's own visit. */
@Composable
private fun AuthorMarks(entry: Entry, card: CardContext) {
    val info = entry.info
    if (info.authorChoice || info.authorNote.isNotBlank()) Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        if (info.authorChoice) Text("★ Выбор автора", color = Oyr.gold, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        if (info.authorNote.isNotBlank()) Text(info.authorNote, color = Oyr.ink6, fontSize = 13.sp)
    }
    if (info.userSuggested) {
        Text(
            "✎ от путешественника" + (info.suggestedBy.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ""),
            color = Oyr.taiga,
            fontSize = 12.sp,
        )
    }
    if (entry.id in card.authorVisited) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Stamp("АВТОР", true, small = true)
        Text("Отмечено в паспорте: ${card.authorName}", color = Oyr.ink6, fontSize = 12.sp)
    }
}

/** Fact cells two to a row; a cell that names another entry opens its card. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FactCells(cells: List<CardCell>, open: (Entry) -> Unit) {
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        maxItemsInEachRow = 2,
    ) {
        cells.forEach { cell ->
            val target = cell.entry
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .then(if (target != null) Modifier.clickable { open(target) } else Modifier),
                shape = RoundedCornerShape(12.dp),
                color = Oyr.card,
                border = BorderStroke(1.dp, Oyr.line),
            ) {
                Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    if (cell.label.isNotBlank()) Text(cell.label, color = Oyr.ink4, fontSize = 11.sp)
                    Text(
                        cell.value + if (target != null) " ›" else "",
                        color = if (target != null) Green else Oyr.ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = Oyr.serif,
                    )
                    if (cell.note.isNotBlank()) Text(cell.note, color = Oyr.ink6, fontSize = 11.sp)
                }
            }
        }
    }
}

/** Visit, favourite and wishlist; each shows whether the entry's id is in its set. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MarkButtons(entry: Entry, card: CardContext, visited: Boolean) {
    val favorite = entry.id in card.favorites
    val wished = entry.id in card.wishlist
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        MarkButton(if (visited) "✓ Посещено" else "Отметить посещение", visited, Oyr.cinnabar) { card.toggleVisit(entry) }
        MarkButton(if (favorite) "♥ В любимых" else "♡ В любимые", favorite, Oyr.cinnabar) { card.toggleFavorite(entry) }
        MarkButton(if (wished) "★ В планах" else "☆ Хочу посетить", wished, Green) { card.toggleWishlist(entry) }
    }
}

@Composable
private fun MarkButton(text: String, on: Boolean, color: Color, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        border = BorderStroke(1.dp, if (on) color else Oyr.line),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text(text, color = if (on) color else Oyr.ink6, fontSize = 13.sp)
    }
}

/** A region's cities, the main ones first; the bar counts the visited ones. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RegionCitiesPanel(cities: RegionCities, card: CardContext) {
    Panel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Eyebrow("Города региона", Modifier.weight(1f))
            Text("${cities.done} / ${cities.total}", color = Oyr.ink6, fontSize = 12.sp, fontFamily = Oyr.mono)
        }
        OyrBar(cities.done, cities.total, color = if (cities.complete) Oyr.gold else Oyr.sea)
        cities.main.forEach { EntryLine(it, it.id in card.visited, card.open) }
        if (cities.small.isNotEmpty()) {
            Text("Малые города", color = Oyr.ink4, fontSize = 12.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                cities.small.forEach { city ->
                    Text(
                        (if (city.id in card.visited) "✓ " else "") + city.name,
                        Modifier.clickable { card.open(city) }.padding(vertical = 4.dp),
                        color = Green,
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
}

/** One entry in a list of the card; opens that entry's card. */
@Composable
private fun EntryLine(entry: Entry, visited: Boolean, open: (Entry) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { open(entry) }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(if (visited) "✓" else "○", Modifier.width(16.dp), color = if (visited) Oyr.cinnabar else Oyr.ink4, fontSize = 14.sp)
        Column(Modifier.weight(1f)) {
            Text((if (entry.info.authorChoice) "★ " else "") + entry.name, color = Oyr.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            placeRatingLabel(entry.info)?.takeIf { entry.kind == Kind.PLACE }?.let { Text(it, color = Oyr.gold, fontSize = 11.sp) }
        }
        Text("›", color = Green, fontSize = 16.sp)
    }
}

/** One achievement the entry counts for, with its level colour and count; opens its dialog. */
@Composable
private fun AchievementLine(achievement: Achievement, progress: AchievementProgress, open: (Achievement) -> Unit) {
    val level = achievement.tiers.getOrNull(progress.reached)?.level
    Row(
        Modifier.fillMaxWidth().clickable { open(achievement) }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(achievementIcon(achievement.icon), null, Modifier.size(24.dp), tint = levelColor(level))
        Column(Modifier.weight(1f)) {
            Text(achievement.title, color = Oyr.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "${progress.done} / ${progress.total} · " + (level?.let { achievementLevels[it] } ?: "не получено"),
                color = Oyr.ink6,
                fontSize = 12.sp,
            )
        }
        Text("›", color = Green, fontSize = 16.sp)
    }
}

/** Where the card's facts come from; only web links are offered. */
@Composable
private fun SourceLinks(info: EntryInfo, open: (String) -> Unit) {
    val links = listOfNotNull(
        info.sourceUrl.takeIf { it.isWebLink() }?.let { (info.sourceName.ifBlank { "Источник" }) to it },
        info.yandexReviewsUrl.takeIf { it.isWebLink() }?.let { "Отзывы на Яндекс Картах" to it },
        info.populationSourceUrl.takeIf { it.isWebLink() }?.let { "Источник данных о населении" to it },
    )
    if (links.isEmpty() && info.yandexNote.isBlank()) return
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Eyebrow("Источники", color = Oyr.ink4)
        links.forEach { (label, url) ->
            TextButton(onClick = { open(url) }, contentPadding = PaddingValues(0.dp)) {
                Text("↗ $label", color = Green, fontSize = 13.sp)
            }
        }
        if (info.yandexNote.isNotBlank()) Text(info.yandexNote, color = Oyr.ink4, fontSize = 11.sp)
        if (info.yandexCheckedAt.isNotBlank()) Text("Рейтинг проверен: ${info.yandexCheckedAt}", color = Oyr.ink4, fontSize = 11.sp)
    }
}
