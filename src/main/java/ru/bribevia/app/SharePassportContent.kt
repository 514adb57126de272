/*
 * Jetpack Compose pieces of a dialog that shows a passport card bitmap and lets the user share it.
 * The content column and the share button read the same `passport` state, so both switch from
 * their loading or disabled look once the bitmap is set. The share button writes `showShareError`,
 * and the content column reads it to show the error line.
 */
package ru.bribevia.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Parts of the share-passport dialog: the content column, the share button and the cancel button.
@Composable
private fun SharePassportContent(
    passport: State<Bitmap?>,
    showNick: MutableState<Boolean>,
    showShareError: MutableState<Boolean>,
) {
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Reading `passport.value` here makes the column recompose when the bitmap arrives, which
        // swaps the spinner for the image.
        val bitmap = passport.value
        if (bitmap != null) {
            // The image uses the same 0.8 aspect ratio as the placeholder, so the layout does not
            // jump when it loads; a 320dp width gives 400dp height in both.
            Image(
                bitmap.asImageBitmap(),
                contentDescription = "Открытка: паспорт путешественника",
                modifier = Modifier.fillMaxWidth().aspectRatio(0.8f)
            )
        } else {
            // Placeholder of the same size while the card image is not ready yet
            Box(
                Modifier.fillMaxWidth().aspectRatio(0.8f),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator() }
        }
        // Making the whole row clickable lets a tap on the label toggle the option, not just a tap
        // on the checkbox.
        Row(
            Modifier.clickable { showNick.value = !showNick.value },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(checked = showNick.value, onCheckedChange = { showNick.value = it })
            Text("Показать ник на открытке", fontSize = 14.sp)
        }
        Text(
            "Открытку можно отправить в мессенджер или выложить в соцсети. На ней нет почты и других личных данных.",
            color = Oyr.ink6, fontSize = 12.sp
        )
        // The error line stays visible until a later share attempt succeeds and the button clears
        // the flag.
        if (showShareError.value) {
            Text(
                "Не удалось открыть меню «Поделиться».",
                color = MaterialTheme.colorScheme.error, fontSize = 12.sp
            )
        }
    }
}

@Composable
private fun SharePassportShareButton(
    passport: State<Bitmap?>,
    context: Context,
    showShareError: MutableState<Boolean>,
) {
    // The button stays disabled while there is no bitmap; `onClick` checks for null again because
    // it reads the value at click time.
    Button(
        enabled = passport.value != null,
        onClick = {
            val sharePassport = passport.value
            if (sharePassport != null) {
                // A false result from `sharePassportImage` shows the error; a true result hides
                // any earlier one.
                showShareError.value = !sharePassportImage(context, sharePassport)
            }
        },
        content = { Text("Поделиться") }
    )
}

@Composable
private fun SharePassportCancelButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss, content = { Text("Отмена") })
}
