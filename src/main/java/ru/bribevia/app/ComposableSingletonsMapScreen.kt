/*
 * Stores fixed composable lambdas that render map screen button labels and the title and
 * attribution text of a map-sources notice. Each lambda is created once, when the object
 * initialises, and is reused as a stored value. Lambdas with a RowScope receiver fit button-style
 * content slots, and plain lambdas fit slots without a receiver.
 */
package ru.bribevia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by MapScreen.
public object ComposableSingletonsMapScreen {
    /**
     * The RowScope receiver matches content slots that lay children out in a row. The next three
     * labels use it too.
     */
    internal val zoomInText: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "＋ Приблизить")
    }

    internal val resetViewText: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "Сбросить вид")
    }

    internal val mapSourcesButtonText: @Composable() (RowScope.() -> Unit) = @Composable {
        // Only the font size is overridden, so the other text styling comes from the surrounding
        // defaults.
        Text(text = "Об источниках карты", fontSize = 11.sp)
    }

    internal val understoodText: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "Понятно")
    }

    /**
     * This has no receiver, unlike the labels above, so it fits slots that take a plain
     * composable, such as a dialog title or body.
     */
    internal val mapSourcesTitle: @Composable() (() -> Unit) = @Composable {
        Text(text = "Источники карты")
    }

    internal val mapSourcesText: @Composable() (() -> Unit) = @Composable {
        // The pieces are joined into one multi-line string, and the doubled line breaks leave
        // blank lines between the outline, coordinate and caveat paragraphs.
        Text(text = "Контуры: OpenStreetMap, GIS-Lab, geoBoundaries (2013–2017), упрощены для обзора.\n" +
            "openstreetmap.org/copyright\n" +
            "opendatacommons.org/licenses/odbl/1-0/\n" +
            "\n" +
            "Координаты: ru-cities.example и geonames.org (CC BY 4.0).\n" +
            "creativecommons.org/licenses/by/4.0/\n" +
            "\n" +
            "Состав списка следует ГАР. Геометрия более ранняя и может отличаться. Точки туристических мест приблизительные. Карта не предназначена для навигации.")
    }
}
