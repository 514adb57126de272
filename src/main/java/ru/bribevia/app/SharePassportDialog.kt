/*
 * Holds helpers for drawing a passport picture and the dialog that previews and shares it. The
 * helpers build a Paint, shorten text with an ellipsis to fit a width, project longitude and
 * latitude linearly onto a 1000 by 640 plane, and move projected points by an offset and scale.
 * The dialog renders the bitmap on a background dispatcher, shows it above two checkboxes, and
 * keeps Share disabled until the bitmap exists.
 */
package ru.bribevia.app

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Map projection for the passport picture; its bounds (not its size) also place the map tab.
internal const val MAP_LON_MIN = 19.0
/**
 * Longitudes wrap so the Far East stays continuous: -170 becomes 190, which falls inside 19..191.
 */
internal const val MAP_LON_RANGE = 172.0 // 19°..191° (Far East wraps past 180°)
internal const val MAP_LAT_MAX = 83.0
internal const val MAP_LAT_RANGE = 43.0
private const val MAP_PROJ_W = 1000.0
private const val MAP_PROJ_H = 640.0

internal fun passportBitmapPaint(
    color: Int,
    textSize: Float = 0f,
    typeface: Typeface? = null,
    stroke: Float = 0f,
): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    this.color = color
    this.textSize = textSize
    // A null typeface keeps the Paint's default. A stroke of zero or less leaves the default fill
    // style.
    if (typeface != null) this.typeface = typeface
    if (stroke > 0f) {
        style = Paint.Style.STROKE
        this.strokeWidth = stroke
    }
}

// Shortens the text with an ellipsis until it fits into maxWidth.
internal fun passportBitmapFit(text: String, paint: Paint, maxWidth: Float): String {
    var out = text
    while (paint.measureText(out) > maxWidth && out.length > 1) {
        // Each pass drops two characters and adds one, so the text shrinks by one: "Moscow"
        // becomes "Mosc…" and then "Mos…". The loop stops once the text fits or is a single
        // character.
        out = out.dropLast(2) + "…"
    }
    return out
}

internal fun passportBitmapProject(lon: Double, lat: Double): Pair<Double, Double> {
    // Negative longitudes are shifted by 360, so a point east of 180° lands past the right edge
    // rather than on the left.
    val l = if (lon < 0) lon + 360.0 else lon
    // linear projection with the Far East wrap
    val x = (l - MAP_LON_MIN) / MAP_LON_RANGE * MAP_PROJ_W
    // Latitude 83 maps to y 0 and latitude 40 maps to y 640, so north is at the top.
    val y = (MAP_LAT_MAX - lat) / MAP_LAT_RANGE * MAP_PROJ_H
    return x to y
}

/**
 * Subtracts the projected minimum, multiplies by scale, then adds the target origin. With minX
 * 100, scale 0.5 and x 10, a projected x of 300 lands at 110.
 */
internal fun passportBitmapPlace(
    x: Double,
    minX: Double,
    scale: Double,
    y: Double,
    minY: Double,
    p: Pair<Double, Double>,
): Pair<Float, Float> = (x + (p.first - minX) * scale).toFloat() to
    (y + (p.second - minY) * scale).toFloat()

@Composable
fun SharePassportDialog(
    data: AppData,
    visited: Set<String>,
    nickname: String,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    var showNick by remember { mutableStateOf(true) }
    var includeLogo by remember { mutableStateOf(false) }
    // The bitmap is redrawn only when showNick or visited changes. includeLogo is not a key
    // because it affects only sharing, not the preview.
    val bitmap by produceState<Bitmap?>(initialValue = null, showNick, visited) {
        value = withContext(Dispatchers.Default) {
            sharePassportBitmap(data, visited, nickname, mutableStateOf(showNick))
        }
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = { bitmap?.let { shareBitmap(context, it, includeLogo) } },
                enabled = bitmap != null,
            ) { Text("Share") }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text("Close") }
        },
        title = { Text("Share passport", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // Copying the delegated state into a local val lets the null check smart-cast it
                // for Image.
                val image = bitmap
                if (image != null) {
                    Image(
                        bitmap = image.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = showNick, onCheckedChange = { showNick = it })
                    Text("Show nickname")
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = includeLogo, onCheckedChange = { includeLogo = it })
                    Text("Include logo")
                }
            }
        },
        containerColor = Oyr.paper,
    )
}
