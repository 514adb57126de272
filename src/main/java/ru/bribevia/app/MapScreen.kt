/*
 * Draws an offline travel map on a Compose Canvas: region outlines are shaded by whether their id
 * is in the visited set, and visited cities and places are drawn as dots. Chips toggle the three
 * layers, pinch gestures and buttons change a shared zoom and pan state, and a text button opens a
 * disclaimer dialog. The same zoom value both transforms the drawing and is divided out of stroke
 * widths and dot radii, so these keep a constant on-screen size.
 */
package ru.bribevia.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * visited holds ids and is checked against both region ids and entry ids, so one set drives the
 * region fill and both dot layers.
 */
@Composable
fun MapScreen(
    data: AppData,
    visited: Set<String>,
) {
    // The layer toggles use rememberSaveable and survive recreation, while zoom, pan and the
    // dialog flag below use remember and start over at their defaults.
    var showRegions by rememberSaveable { mutableStateOf(true) }
    var showCities by rememberSaveable { mutableStateOf(true) }
    var showPlaces by rememberSaveable { mutableStateOf(true) }
    var zoom by remember { mutableFloatStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    var showDialog by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
    ) {
        Eyebrow("Офлайн-карта")
        SerifTitle("Карта путешествий", size = 26)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OyrChip("Регионы", selected = showRegions, onClick = { showRegions = !showRegions })
            OyrChip("Города", selected = showCities, onClick = { showCities = !showCities })
            OyrChip("Места", selected = showPlaces, onClick = { showPlaces = !showPlaces })
        }
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(22.dp))
                .background(Oyr.seaSoft)
                .pointerInput(Unit) {
                    // Zoom is clamped to 1..14, and pan is dropped whenever the clamped zoom lands
                    // exactly on 1, so the unzoomed map cannot drift. Example: pinching 2x and
                    // then 0.4x gives 0.8, which is clamped to 1, so pan becomes zero.
                    detectTransformGestures { _, panChange, zoomChange, _ ->
                        zoom = (zoom * zoomChange).coerceIn(1f, 14f)
                        pan = if (zoom == 1f) {
                            Offset.Zero
                        } else {
                            pan + panChange
                        }
                    }
                },
        ) {
            // The map takes 94% of the canvas width and its height is 0.64 of that. On a 1000 px
            // wide canvas this gives width 940 and height 601.6.
            val width = size.width * 0.94f
            val height = width * 0.64f

            // Maps longitude/latitude onto the canvas; western longitudes wrap past 180° to the east.
            fun project(longitude: Double, latitude: Double): Offset {
                val eastLongitude = if (longitude < 0) longitude + 360.0 else longitude
                // Adding 3% of the canvas width leaves equal 3% margins on each side of the 94%
                // map width.
                val x = ((eastLongitude - MAP_LON_MIN) / MAP_LON_RANGE * width).toFloat() + size.width * 0.03f
                // Latitude is subtracted from the maximum because screen y grows downward. The map
                // is centred vertically in the canvas.
                val y = ((MAP_LAT_MAX - latitude) / MAP_LAT_RANGE * height).toFloat() + (size.height - height) / 2f
                return Offset(x, y)
            }

            // Scaling happens about the canvas centre, and the pan translation is applied on top
            // of it in screen pixels.
            withTransform({
                translate(pan.x, pan.y)
                scale(zoom, zoom, center)
            }) {
                data.outlines.forEach { region ->
                    val path = Path().apply { fillType = PathFillType.EvenOdd }
                    region.rings.forEach { ring ->
                        ring.forEachIndexed { index, (lon, lat) ->
                            val point = project(lon, lat)
                            // Every ring starts a new subpath at its first point, so one path can
                            // hold several rings.
                            if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
                        }
                        path.close()
                    }
                    // Turning off the regions layer leaves the outlines visible and only paints
                    // every region sand.
                    val fill = if (showRegions && visited.contains(region.regionId)) Oyr.taiga else Oyr.sand
                    drawPath(path, fill)
                    // The stroke is 0.8 divided by zoom, so after scaling it is always 0.8 px on
                    // screen.
                    drawPath(path, Oyr.paper, style = Stroke(width = 0.8f / zoom))
                }

                // Entries that are not visited or lack either coordinate are filtered out. Because
                // of this filter, the non-null assertions below cannot fail.
                fun drawDots(items: List<Entry>, color: Color, radius: Float) {
                    items
                        .filter { visited.contains(it.id) && it.latitude != null && it.longitude != null }
                        .forEach { entry ->
                            val point = project(entry.longitude!!, entry.latitude!!)
                            // A paper-coloured disc one unit wider is drawn first as a halo, and
                            // both radii are divided by zoom so they keep their screen size.
                            drawCircle(Oyr.paper, (radius + 1f) / zoom, point)
                            drawCircle(color, radius / zoom, point)
                        }
                }

                // Places are drawn after cities, so they cover any city dot at the same point.
                if (showCities) drawDots(data.catalog.cities, Oyr.sea, 4f)
                if (showPlaces) drawDots(data.catalog.places, Oyr.cinnabar, 4f)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The button raises zoom by a factor of 1.5 up to the same limit of 14 and leaves pan
            // as it is.
            TextButton(onClick = { zoom = (zoom * 1.5f).coerceAtMost(14f) }) { Text("+") }
            // Reset restores zoom to 1 and pan to zero, the same state a pinch back to zoom 1
            // produces.
            TextButton(onClick = { zoom = 1f; pan = Offset.Zero }) { Text("Сброс") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The legend colours match the dot colours passed to drawDots.
            Text("● Города", color = Oyr.sea, fontSize = 11.sp)
            Text("● Места", color = Oyr.cinnabar, fontSize = 11.sp)
            Text("масштаб двумя пальцами", color = Oyr.ink6, fontSize = 11.sp)
        }
        Text(
            text = "Офлайн-карта · © OpenStreetMap contributors / GIS-Lab / geoBoundaries · ODbL\n" +
                "Координаты: ru-cities, GeoNames · CC BY 4.0",
            color = Oyr.ink4,
            fontSize = 10.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
        TextButton(onClick = { showDialog = true }, contentPadding = PaddingValues(0.dp)) {
            Text("Дисклеймер данных")
        }
    }
    // The dialog sits outside the Column and is shown only while showDialog is true. Both
    // dismissing it and the confirm button clear the flag.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = { TextButton(onClick = { showDialog = false }) { Text("Понятно") } },
            title = { Text("Границы и метки") },
            text = {
                Text(
                    "Границы областей, краёв, республик, городов федерального значения и автономных округов " +
                        "приблизительные для выделенного цветом дня. Это не материалы официального межевания, " +
                        "не заявление о демаркации и не геоблокировка. Координаты городов и мест тоже " +
                        "приблизительны. Если вы нашли неверную границу или метку — сообщите.",
                )
            },
        )
    }
}
