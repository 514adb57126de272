/*
 * Builds the dialog for suggesting a place, plus a `Community` object of constant statement texts
 * and link strings. When `online` reports no signed-in user, the dialog only offers sign-in.
 * Otherwise it either shows `MySuggestionsDialog` or a form that collects a region, name, title,
 * description, price, optional photo and two flags. Sending runs `online.submitSuggestion` in a
 * coroutine. The `sending`, `sent` and `submitError` states decide which buttons act, whether
 * dismissal is allowed and whether the form or a thank-you text is shown.
 */
package ru.bribevia.app

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Resolved once when the file's top-level state is first initialised, then shared by every text in
 * this dialog.
 */
private val SerifFamily = Oyr.serif

/**
 * Shared texts and links of the community hubs.
 */
internal object Community {
    /**
     * Compile-time constants, so each use site gets the string inlined rather than a field read.
     */
    const val UA_PR_URL = "https://war.ukraine.ua/russia-war-crimes/"
    const val NEWS_WAR_URL = "https://bulletin.example/help-ukraine/"
    const val ASSEMBLY_WAR_URL = "https://forum.example/"
    const val ASSEMBLY_TTS_URL = "https://forum.example/api/tts"

    // Full statement.
    val UA_FORMAL_STATEMENT =
        "» We stand with the Ukrainian people and its right to independence, " +
        "sovereignty and territorial integrity within its internationally " +
        "recognized borders — including Crimea. The aggression against " +
        "Ukraine, and the crimes it has brought, are documented fact: " +
        "prosecuted at home and before international courts, with the " +
        "full weight reserved for crimes against humanity, genocide and " +
        "aggression. We believe Russians and Ukrainians are not enemies, " +
        "and that peace between them stands on accountability for " +
        "evidence and stands on hope."

    // Shorter variant for pop-ups.
    const val UA_FORMAL_STATEMENT_SHORT =
        "We are with the Ukrainian people and Ukraine's right to " +
        "independence, sovereignty and territorial integrity within " +
        "its internationally recognized borders, including Crimea. The " +
        "aggression against Ukraine and the crimes it brings are " +
        "documented fact, prosecuted before courts for crimes against " +
        "humanity, genocide and aggression. We do not see Russians and " +
        "Ukrainians as enemies, only as Russian authorities and their " +
        "accomplices; peace is built on justice for crimes and on hope."
}

// Dialog for suggesting a place: a sign-in prompt when signed out, otherwise the suggestion form.
@Composable
internal fun SuggestDialog(
    catalog: Catalog,
    online: OnlineController,
    initialName: String,
    open: (Entry) -> Unit,
    onClose: () -> Unit,
) {
    // Captured here because the click lambda and the coroutine run outside composition, where
    // `stringResource` can't be called but `ctx.getString` and `submitSuggestion` can use the
    // context.
    val ctx = LocalContext.current
    // Declared before both early returns, so it keeps its value while the dialog switches between
    // the form and `MySuggestionsDialog`.
    var fromHome by remember { mutableStateOf(false) }
    // Signed out, community content can't be shown, so point the user to sign in.
    if (!online.authenticated) {
        // Confirming closes this dialog first and then starts sign-in, so the prompt is gone when
        // sign-in opens.
        AlertDialog(
            onDismissRequest = onClose,
            confirmButton = { Button(onClick = { onClose(); online.openSignIn() }) { Text(stringResource(R.string.community_signin_confirm)) } },
            dismissButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.action_cancel)) } },
            title = { Text(stringResource(R.string.community_signin_title)) },
            text = { Text(stringResource(R.string.community_signin_body)) },
            containerColor = Oyr.paper,
        )
        return
    }
    // The form's state below is remembered after this return, so switching here and back drops it
    // and the form restarts with `initialName` and empty fields.
    if (fromHome) {
        MySuggestionsDialog(
            catalog,
            online,
            open,
            onBack = { fromHome = false },
            onClose = onClose,
        )
        return
    }
    // Sorted once per `catalog` instance; a new catalog object re-sorts, and re-renders of the
    // same one reuse the list.
    val regions = remember(catalog) { catalog.regions.sortedBy { it.name } }
    // Seeded from `initialName` only on first composition; later changes to `initialName` don't
    // reset what the user typed.
    var name by remember { mutableStateOf(initialName) }
    var region by remember { mutableStateOf<Entry?>(null) }
    var choosingRegion by remember { mutableStateOf(false) }
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var priceDraft by remember { mutableStateOf("") }
    // Set by the picker callback, which yields null when the user cancels, so cancelling a second
    // pick clears a photo chosen earlier.
    var photo by remember { mutableStateOf<Uri?>(null) }
    var anonymous by remember { mutableStateOf(false) }
    // Keeps its value after the photo is cleared, and is passed to `submitSuggestion` whether or
    // not its checkbox is visible.
    var photoConsent by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    // Holds either the local "required fields" text or the error text returned by
    // `submitSuggestion`; null means nothing to show.
    var submitError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri -> photo = uri }

    // Back presses and outside taps are ignored while `sending` is true, so the send can't be cut
    // off by dismissal.
    AlertDialog(
        // While a suggestion is being sent the dialog stays open.
        onDismissRequest = { if (!sending) onClose() },
        confirmButton = {
            PrimaryButton(
                text = stringResource(if (sent) R.string.action_done else R.string.action_send_suggestion),
                onClick = {
                    val chosen = region
                    when {
                        // The branches are tested in order: after a successful send the same
                        // button reads "done" and just closes.
                        sent -> onClose()
                        // Taps during an in-flight send do nothing, which prevents duplicate
                        // submissions.
                        sending -> Unit
                        // Only a region and a non-blank description are checked; for example, a
                        // region with description "   " fails here and no request starts.
                        chosen == null || description.isBlank() ->
                            submitError = ctx.getString(R.string.suggest_required_missing)
                        else -> {
                            submitError = null
                            // Set before `launch` so any tap arriving before the coroutine
                            // finishes hits the `sending` branch.
                            sending = true
                            // Runs in the composition's scope, so the request coroutine is
                            // cancelled if this dialog leaves composition.
                            scope.launch {
                                // null means the suggestion was accepted, otherwise an error text.
                                submitError = online.submitSuggestion(
                                    ctx,
                                    chosen,
                                    name.trim(),
                                    title.ifBlank { description.trim() },
                                    description.trim(),
                                    priceDraft.trim(),
                                    photo,
                                    anonymous,
                                    photoConsent,
                                )
                                // Reached after the suspend call returns; an error string
                                // re-enables the form with the message shown in red, while null
                                // switches to the sent state.
                                sending = false
                                sent = submitError == null
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        },
        dismissButton = {
            if (!sent) {
                // Disabled during a send and hidden once sent, leaving only the "done" button.
                TextButton(onClick = onClose, enabled = !sending) { Text(stringResource(R.string.action_cancel)) }
            }
        },
        title = { Text(stringResource(R.string.community_suggest_title)) },
        text = {
            if (sent) {
                // After a successful send this text replaces the whole form.
                Text(stringResource(R.string.suggest_sent), fontFamily = SerifFamily, fontSize = 14.sp, color = Oyr.ink)
            } else {
                // Scrollable because the full form, with photo and consent rows, can exceed the
                // dialog's height.
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Shows the chosen region's name, or the country label while none is chosen;
                    // tapping opens `RegionPicker` below.
                    SpecRow(stringResource(R.string.suggest_region_prompt), region?.name ?: stringResource(R.string.suggest_region_country)) { choosingRegion = true }
                    // Switches to `MySuggestionsDialog` through the early return above.
                    PrimaryButton(text = stringResource(R.string.suggest_me_move), onClick = { fromHome = true })
                    Text(stringResource(R.string.suggest_name_label), fontFamily = SerifFamily, fontSize = 13.sp, color = Oyr.ink4)
                    HairlineTextField(name, { name = it }, Modifier.fillMaxWidth())
                    Text(stringResource(R.string.suggest_title_label) + " *", fontFamily = SerifFamily, fontSize = 13.sp, color = Oyr.ink4)
                    HairlineTextField(title, { title = it }, Modifier.fillMaxWidth())
                    // The label receives the current description length, so it updates on every
                    // keystroke.
                    Text(stringResource(R.string.suggest_what_counter, description.length), fontFamily = SerifFamily, fontSize = 13.sp, color = Oyr.ink4)
                    HairlineTextField(description, { description = it }, Modifier.fillMaxWidth())
                    Text(stringResource(R.string.suggest_describe_price), fontFamily = SerifFamily, fontSize = 13.sp, color = Oyr.ink4)
                    HairlineTextField(priceDraft, { priceDraft = it }, Modifier.fillMaxWidth())
                    // Restricts the system content picker to image MIME types.
                    PrimaryButton(text = stringResource(R.string.suggest_add_photo), onClick = { picker.launch("image/*") })
                    photo?.let {
                        Text(stringResource(R.string.suggest_photo_attached), fontFamily = SerifFamily, fontSize = 13.sp, color = Oyr.ink4)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Checkbox(checked = anonymous, onCheckedChange = { anonymous = it })
                        Text(stringResource(R.string.suggest_anonymous), fontFamily = SerifFamily, fontSize = 13.sp, color = Oyr.ink)
                    }
                    // The consent checkbox only appears while a photo is attached.
                    if (photo != null) Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Checkbox(checked = photoConsent, onCheckedChange = { photoConsent = it })
                        Text(stringResource(R.string.suggest_photo_consent), fontFamily = SerifFamily, fontSize = 13.sp, color = Oyr.ink)
                    }
                    submitError?.let {
                        Text(it, fontFamily = SerifFamily, fontSize = 13.sp, color = Oyr.alert)
                    }
                }
            }
        },
        containerColor = Oyr.paper,
    )
    if (choosingRegion) {
        // Picking a region stores it and closes the picker; the second callback closes it and
        // leaves the previous region unchanged.
        RegionPicker(regions, { region = it; choosingRegion = false }, { choosingRegion = false })
    }
}
