/*
 * Loads remote images into bitmaps and shows them in Compose, with an icon in their place until a
 * load succeeds. RemoteImage does the loading and drawing. RegionEmblem and EntryPhoto build
 * MediaImage values, either from the entry's own photo list or from EntryMedia.image, and pass
 * them to RemoteImage. EntryPhoto keeps the current photo index per entry, adds paging, credit and
 * link buttons, and shows a region's emblem beneath the photo.
 */
package ru.bribevia.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException

private val Orange = Oyr.cinnabar

@Composable
fun RemoteImage(
    image: MediaImage,
    description: String,
    modifier: Modifier,
    emblem: Boolean = false,
) {
    val context = LocalContext.current
    // The loader restarts whenever image.url changes, and leaving composition cancels it; the
    // starting value is null.
    val bitmap by produceState<Bitmap?>(null, image.url) {
        // produceState keeps its state object across key changes, so without this reset the
        // previous URL's bitmap would stay visible while the new one loads.
        value = null
        try {
            value = MediaBitmaps.load(context, image.url)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so a restart or disposal actually stops the coroutine
            // instead of being swallowed by the general catch below.
            throw cancelled
        } catch (_: Exception) {
            // On a failed load the placeholder icon stays visible.
        }
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        // Emblems use Fit so the whole picture stays visible, while photos use Crop to fill the
        // box; the fallback icon is also smaller for emblems.
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = description,
                contentScale = if (emblem) ContentScale.Fit else ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } ?: Icon(
            if (emblem) Icons.Outlined.Shield else Icons.Outlined.Image,
            description,
            Modifier.size(if (emblem) 22.dp else 40.dp),
            tint = MaterialTheme.colorScheme.outline,
        )
    }
}

@Composable
internal fun RegionEmblem(entry: Entry, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // If the entry has no emblem image, nothing is drawn. Keying remember on entry avoids
    // repeating the lookup on every recomposition.
    val image = remember(entry) { EntryMedia.image(context, entry, "emblem") } ?: return
    RemoteImage(image, "Герб: ${entry.name}", modifier, emblem = true)
}

@Composable
internal fun EntryPhoto(entry: Entry, open: (String) -> Unit) {
    val context = LocalContext.current
    // When the entry has its own photos, the credit joins the non-blank caption and credit with "
    // · ", for example "Kremlin" and "" gives "Kremlin". Otherwise the list holds at most one
    // image from EntryMedia. An empty but non-null photo list skips that fallback.
    val photos = remember(entry) {
        entry.info.photos?.map {
            MediaImage(it.url, it.sourceUrl, listOf(it.caption, it.credit).filter { part -> part.isNotBlank() }.joinToString(" · "))
        } ?: listOfNotNull(EntryMedia.image(context, entry, "photo"))
    }
    // The index goes back to 0 when the entry changes, so an index from a longer list cannot carry
    // over.
    var photoIndex by remember(entry) { mutableIntStateOf(0) }
    // With no photos, getOrNull yields null and the whole photo block is skipped, but the region
    // emblem below still shows.
    photos.getOrNull(photoIndex)?.let { image ->
    RemoteImage(
        image,
        "Фото: ${entry.name}",
        Modifier
            .fillMaxWidth()
            .height(190.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant),
    )
    if (image.credit.isNotBlank()) Text(image.credit, fontSize = 10.sp)
    // With 3 photos at index 0, back is disabled and the label reads "1 / 3". The enabled flags
    // keep the index within 0 to lastIndex.
    if (photos.size > 1) Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        TextButton(onClick = { photoIndex-- }, enabled = photoIndex > 0) {
            Text("◀", color = Orange)
        }
        Text("${photoIndex + 1} / ${photos.size}", fontSize = 12.sp)
        TextButton(onClick = { photoIndex++ }, enabled = photoIndex < photos.lastIndex) {
            Text("▶", color = Orange)
        }
    }
    TextButton(onClick = { open(image.url) }) {
        Text(Strings["official_photo", "Исходное фото"], color = Orange)
    }
    if (image.source.isWebLink()) {
        TextButton(onClick = { open(image.source) }, contentPadding = PaddingValues(0.dp)) {
            Text(Strings["source", "Источник"], color = Orange, fontSize = 11.sp)
        }
    }}
    // The emblem block does not depend on the photo list and shows for any region whose emblem
    // image exists.
    if (entry.kind == Kind.REGION) {
        val image = remember(entry) { EntryMedia.image(context, entry, "emblem") }
        if (image != null) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            RemoteImage(image, "Герб: ${entry.name}", Modifier.size(52.dp), emblem = true)
            if (image.source.isWebLink()) TextButton(onClick = { open(image.source) }) {
                Text(Strings["source", "Источник"], color = Orange, fontSize = 11.sp)
            }
        }
        // This check is false when there is no emblem, because the Row above is only drawn when
        // image is not null.
        if (image?.credit?.isNotBlank() == true) Text(image.credit, fontSize = 10.sp)
    }
}
