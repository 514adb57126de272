/*
 * Builds the pieces of a suggestion form and its region picker as Compose functions, plus a reader
 * for the chosen photo. The caller owns every MutableState passed in; each piece only reads it or
 * writes it, and several pieces share the same states (title, region, photo, consent, busy, done).
 * SuggestConfirmButton checks those shared states and then starts the caller's suspend send block
 * in the given scope. readPhoto turns a picked Uri into an UploadFile after checking its type and
 * size. RegionPicker filters a region list as the user types and reports a tap through onPick.
 */
package ru.bribevia.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Cached once at file level and used by the section headings and hint texts below.
 */
private val monoFont = Oyr.mono

// ─── Suggest dialog ────────────────────────────────────────────────────────────

/** Clickable text in the form that opens the info window. */
@Composable
fun SuggestInfoLink(label: String, infoOpen: MutableState<Boolean>) {
    // Only flips the shared flag; the window appears only if the caller watches infoOpen.
    Text(
        label,
        modifier = Modifier.clickable { infoOpen.value = true },
    )
}

@Composable
fun SuggestTitleField(title: MutableState<String>) {
    // An edit that would go past 200 characters is dropped whole, not cut. Pasting 250 characters
    // leaves the old title unchanged.
    StyledTextField(
        value = title.value,
        onValueChange = { if (it.length <= 200) title.value = it },
        label = { Text("Что вы нашли? (о чём предложение)*") },
        placeholder = { Text("Название места или краткое описание") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
fun SuggestRegionButton(region: MutableState<Entry?>, pickerOpen: MutableState<Boolean>) {
    // Read once so the colors, the border and the accessibility text all reflect the same pick in
    // this composition.
    val picked = region.value
    OutlinedButton(
        onClick = { pickerOpen.value = true },
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = if (picked != null) Oyr.ok else Oyr.ink,
        ),
        border = BorderStroke(
            1.dp,
            if (picked != null) Oyr.ok.copy(alpha = 0.5f) else Oyr.line2,
        ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                // For screen readers this description stands in for the visible button text, so it
                // also says how to change the region.
                contentDescription = if (picked != null)
                    "Регион: ${picked.name}. Нажмите, чтобы изменить" else "Выбрать регион"
                role = Role.Button
            },
    ) {
        Text(region.value?.name ?: "Регион* — выберите")
    }
}

/** Opens the region list; a pick sets the region and closes the list. */
@Composable
fun SuggestRegionPicker(regions: List<Entry>, region: MutableState<Entry?>, pickerOpen: MutableState<Boolean>) {
    // Closing without a pick leaves the region as it was. Only onPick writes it.
    RegionPicker(
        regions = regions,
        onPick = {
            region.value = it
            pickerOpen.value = false
        },
        onClose = { pickerOpen.value = false },
    )
}

@Composable
fun SuggestorField(
    label: String,
    value: MutableState<String>,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    // Applies the same 200-character rule as the title field, dropping an edit that would pass it.
    StyledTextField(
        value = value.value,
        onValueChange = { if (it.length <= 200) value.value = it },
        label = { Text(label) },
        placeholder = if (placeholder == null) {
            // Passing null instead of an empty lambda means no placeholder slot is shown.
            null
        } else {
            { Text(placeholder) }
        },
        singleLine = singleLine,
        minLines = minLines,
        keyboardOptions = keyboardOptions,
        modifier = modifier,
    )
}

@Composable
fun SuggestVisitSection(details: MutableState<String>, address: MutableState<String>) {
    Text(
        "Как туда добраться (чтобы проверить)",
        color = Oyr.ink2,
        fontFamily = monoFont,
        fontSize = 10.sp,
        letterSpacing = 0.8.sp,
    )
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
    ) {
        // Details accept up to 500 characters, and the address below up to 3000. An edit past
        // either limit is ignored, as in the other fields.
        StyledTextField(
            value = details.value,
            onValueChange = { if (it.length <= 500) details.value = it },
            label = { Text("Подробнее о точке") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        StyledTextField(
            value = address.value,
            onValueChange = { if (it.length <= 3000) address.value = it },
            label = { Text("Адрес") },
            singleLine = false,
            minLines = 2,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
    }
    Text(
        "Чем точнее — тем быстрее проверим и включим на карту.",
        color = Oyr.ink3,
        fontFamily = monoFont,
        fontSize = 9.sp,
        modifier = Modifier.padding(top = 4.dp),
    )
}

@Composable
fun SuggestPhotoField(photo: MutableState<Uri?>, pickImage: ManagedActivityResultLauncher<String, Uri?>) {
    // The local copy is the one tested below. The button label reads photo.value again, which
    // gives the same value within this composition.
    val photoUri = photo.value
    Text(
        "Фото (необязательно)",
        color = Oyr.ink2,
        fontFamily = monoFont,
        fontSize = 10.sp,
        letterSpacing = 0.8.sp,
    )
    Text(
        "важно: на фото должны быть ТОЛЬКО вы/ваша семья и ваш класс/стадион, который хотите показать — никого другого (дети, другие классы/школы не попадают в кадр). изображение публикуется открыто.",
        color = Oyr.ink3,
        fontFamily = monoFont,
        fontSize = 9.sp,
        lineHeight = 14.sp,
        modifier = Modifier.padding(top = 2.dp),
    )
    Row(
        modifier = Modifier.padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedButton(
            onClick = { pickImage.launch("image/*") },
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
        ) {
            Text(if (photo.value == null) "Добавить фото" else "Заменить фото")
        }
        // The status line and "убрать" appear only while a photo is chosen. Removing it clears the
        // photo but leaves the consent flag as it was.
        if (photoUri != null) {
            Text(
                "выбрано · JPEG / PNG / WebP · до 10 МБ",
                color = Oyr.ok,
                fontFamily = monoFont,
                fontSize = 10.sp,
                letterSpacing = 0.6.sp,
                modifier = Modifier.weight(1f),
            )
            Text(
                "убрать",
                color = Oyr.ink2,
                fontFamily = monoFont,
                fontSize = 10.sp,
                modifier = Modifier
                    .semantics { contentDescription = "Убрать выбранное фото"; role = Role.Button }
                    .clickable { photo.value = null }
                    .padding(6.dp),
            )
        }
    }
}

@Composable
fun SuggestPhotoConsent(consent: MutableState<Boolean>) {
    // The whole row toggles consent, not just the box. The Checkbox still handles its own taps
    // through onCheckedChange.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(top = 6.dp)
            .semantics {
                contentDescription = if (consent.value) "Согласие есть" else "Согласия нет"
                role = Role.Checkbox
            }
            .clickable { consent.value = !consent.value }
            .padding(vertical = 6.dp),
    ) {
        Checkbox(
            checked = consent.value,
            onCheckedChange = { consent.value = it },
        )
        Text(
            "на фото только я/моя семья и мой класс/стадион — и я даю согласие на открытое размещение",
            color = Oyr.ink,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
    }
}

@Composable
fun SuggestAgreementCheckbox(agreement: MutableState<Boolean>) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(top = 8.dp)
            .semantics {
                // Unlike the consent row, this description stays the same whether the box is
                // ticked or not.
                contentDescription = "Я подписался"
                role = Role.Checkbox
            }.clickable { agreement.value = !agreement.value }
            .padding(vertical = 6.dp),
    ) {
        Checkbox(
            checked = agreement.value,
            onCheckedChange = { agreement.value = it },
        )
        Text(
            "я подписался(ась) на социальные сети проекта",
            color = Oyr.ink,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** After sending: a close button; before: send, which needs a title, a region and consent for a photo. */
@Composable
fun SuggestConfirmButton(
    done: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    title: MutableState<String>,
    region: MutableState<Entry?>,
    photo: MutableState<Uri?>,
    consent: MutableState<Boolean>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    onClose: () -> Unit,
    send: suspend CoroutineScope.() -> Unit,
) {
    // Once done is true, the send button is replaced by a plain close button and the dismiss
    // button below disappears.
    if (done.value) {
        TextButton(onClick = onClose) { Text("Закрыть") }
    } else {
        // The title counts after trimming. " a " has length 1 and keeps the button disabled, while
        // "ab" enables it. busy also disables it, so a second tap during a send can't launch
        // another one.
        val canSend = !busy.value && title.value.trim().length >= 2 && region.value != null
        Button(
            onClick = {
                error.value = null
                if (photo.value != null && !consent.value) {
                    error.value = "Подтвердите, что фото ваше и его можно использовать."
                } else {
                    // busy is set before the launch so the next recomposition disables both
                    // buttons. Nothing in this function clears busy or sets done.
                    busy.value = true
                    scope.launch(block = send)
                }
            },
            enabled = canSend,
        ) {
            Text(if (busy.value) "Отправка…" else "Отправить на модерацию")
        }
    }
}

@Composable
fun SuggestDismissButton(done: MutableState<Boolean>, busy: MutableState<Boolean>, onClose: () -> Unit) {
    // Cancel is hidden after sending because the confirm slot already offers Close. It is disabled
    // while a send is running.
    if (!done.value) {
        TextButton(onClick = onClose, enabled = !busy.value) { Text("Отмена") }
    }
}

/** Reads the picked photo: JPEG, PNG or WebP, at most 10 MB. */
internal fun readPhoto(context: Context, uri: Uri): UploadFile {
    // A null type becomes an empty string, which is not in the set and so ends in the format
    // error.
    val type = context.contentResolver.getType(uri) ?: ""
    if (type !in setOf("image/jpeg", "image/png", "image/webp")) {
        throw PhotoProblem("Подойдёт фото JPEG, PNG или WebP.")
    }
    // A null stream gives the "could not read" error. use closes the stream even when the size
    // check throws.
    val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(65536)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // The limit is checked before writing, so a file of exactly MAX_PHOTO bytes passes and
            // one byte more fails. Reading also stops early instead of loading the whole file.
            if (out.size() + read > MAX_PHOTO) {
                throw PhotoProblem("Фото больше 10 МБ.")
            }
            out.write(buffer, 0, read)
        }
        out.toByteArray()
    } ?: throw PhotoProblem("Не удалось прочитать фото.")
    // The else branch can only be image/jpeg here, because the type was already checked above.
    val ext = when (type) {
        "image/png" -> "png"
        "image/webp" -> "webp"
        else -> "jpg"
    }
    // The file name is always "photo" plus the extension. Nothing from the original name is kept.
    return UploadFile("photo.$ext", type, bytes)
}

// ─── Pickers ───────────────────────────────────────────────────────────────────

/** Выбор региона по названию (поиск по подстроке, регистронезависимо, ё≡е). Тап → регион. */
@Composable
fun RegionPicker(regions: List<Entry>, onPick: (Entry) -> Unit, onClose: () -> Unit) {
    var query by remember { mutableStateOf("") }
    // The filtered list is recomputed only when the query or the region list changes.
    val filtered = remember(query, regions) {
        // Both sides are lowercased and ё is folded to е. The query "орел" therefore matches
        // "Орёл". A blank or all-space query shows every region.
        val q = query.trim().lowercase().replace('ё', 'е')
        regions.filter {
            q.isEmpty() || it.name.lowercase().replace('ё', 'е').contains(q)
        }
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Закрыть") } },
        title = { Text("Выбрать регион") },
        containerColor = Oyr.paper,
        text = {
            Column(Modifier.fillMaxWidth()) {
                StyledTextField(
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    placeholder = { Text("начните вводить…") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                DividerSoft()
                LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
                    // regionId is the item key, so ids must be unique within the list for
                    // LazyColumn.
                    items(filtered, key = { it.regionId }) { r ->
                        Text(
                            r.name,
                            color = Oyr.ink,
                            fontSize = 14.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onPick(r) }
                                .padding(vertical = 14.dp, horizontal = 4.dp),
                        )
                        // A 1 dp line drawn after each row, including the last.
                        Box(Modifier.fillMaxWidth().height(1.dp).background(Oyr.line0))
                    }
                }
            }
        },
    )
}
