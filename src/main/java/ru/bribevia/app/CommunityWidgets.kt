package ru.bribevia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Small form pieces of the suggest and report dialogs, in the Oyr palette.

/** Поле ввода в рамке: бумажный фон, морская рамка в фокусе. */
@Composable
internal fun StyledTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    singleLine: Boolean = false,
    minLines: Int = 1,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = label,
        placeholder = placeholder,
        singleLine = singleLine,
        minLines = minLines,
        keyboardOptions = keyboardOptions,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Oyr.ink,
            unfocusedTextColor = Oyr.ink,
            focusedContainerColor = Oyr.card,
            unfocusedContainerColor = Oyr.card,
            focusedBorderColor = Oyr.sea,
            unfocusedBorderColor = Oyr.line2,
            focusedLabelColor = Oyr.sea,
            unfocusedLabelColor = Oyr.ink4,
            cursorColor = Oyr.sea,
        ),
    )
}

/** Тонкая разделительная линия. */
@Composable
internal fun DividerSoft(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier, thickness = 1.dp, color = Oyr.line)
}

/** Поле без рамки: текст с волосяной линией снизу. */
@Composable
internal fun HairlineTextField(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = TextStyle(color = Oyr.ink, fontSize = 15.sp, fontFamily = Oyr.serif),
        cursorBrush = SolidColor(Oyr.sea),
        decorationBox = { field ->
            Column {
                Box(Modifier.fillMaxWidth().padding(vertical = 6.dp)) { field() }
                Box(Modifier.fillMaxWidth().height(1.dp).background(Oyr.line2))
            }
        },
    )
}

/** Главная кнопка диалога: морской фон, бумажный текст. */
@Composable
internal fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Button(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(containerColor = Oyr.sea, contentColor = Oyr.paper),
    ) { Text(text, fontFamily = Oyr.serif) }
}

/** Строка «подпись — значение ›»; нажатие открывает выбор. */
@Composable
internal fun SpecRow(label: String, value: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = Oyr.ink4, fontFamily = Oyr.mono, fontSize = 11.sp, modifier = Modifier.weight(1f))
            Text(value, color = Oyr.ink, fontFamily = Oyr.serif, fontSize = 15.sp)
            Text(" ›", color = Oyr.ink4, fontSize = 15.sp)
        }
        DividerSoft()
    }
}
