/*
 * Wraps reads and writes of Compose MutableState holders that the caller creates and owns,
 * covering prompt, form, link, submit and dismiss flags, suggestion text fields, a picked Uri and
 * an Entry. Every function reads or replaces a holder's value and keeps no state of its own, so
 * callers share state only through the holders they pass in.
 */
package ru.bribevia.app

import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Always writes false, whatever the prompt's current value.
 */
fun clearPromptOnDismiss(promptVisible: MutableState<Boolean>) { setPromptFlag(promptVisible, false) }

/**
 * Assigning value makes Compose recompose readers of this holder.
 */
fun setPromptFlag(promptVisible: MutableState<Boolean>, value: Boolean) { promptVisible.value = value }

fun setPickedUri(pickedUri: MutableState<Uri?>, uri: Uri) { pickedUri.value = uri }

fun readSuggestText(suggestText: MutableState<String>): String = suggestText.value

fun readSuggestEntry(suggestEntry: MutableState<Entry?>): Entry? = suggestEntry.value

private fun readPromptFlag(promptVisible: MutableState<Boolean>): Boolean = promptVisible.value

private fun setSuggestFlag(suggestOpen: MutableState<Boolean>, value: Boolean) { suggestOpen.value = value }

fun readSuggestName(suggestName: MutableState<String>): String = suggestName.value

fun readSuggestAddress(suggestAddress: MutableState<String>): String = suggestAddress.value

fun readSuggestLink(suggestLink: MutableState<String>): String = suggestLink.value

fun readPickedUri(pickedUri: MutableState<Uri?>): Uri? = pickedUri.value

fun readSubmitFlag(suggestSending: MutableState<Boolean>): Boolean = suggestSending.value

private fun setDismissFlag(dismissVisible: MutableState<Boolean>, value: Boolean) { dismissVisible.value = value }

fun readNoticeFlag(showNotice: MutableState<Boolean>): Boolean = showNotice.value

private fun setSubmitFlag(suggestSending: MutableState<Boolean>, value: Boolean) { suggestSending.value = value }

private fun readLinkFlag(linkOpen: MutableState<Boolean>): Boolean = linkOpen.value

fun setLinkFlag(linkOpen: MutableState<Boolean>, value: Boolean) { linkOpen.value = value }

private fun readFormFlag(suggestOpen: MutableState<Boolean>): Boolean = suggestOpen.value

fun setFormFlag(suggestOpen: MutableState<Boolean>, value: Boolean) { suggestOpen.value = value }

private fun readSentText(suggestText: MutableState<String>): String = suggestText.value

/**
 * A null uri leaves the earlier pick in place rather than clearing it, so an empty pick result
 * keeps the previous selection.
 */
fun pickUriIfPresent(pickedUri: MutableState<Uri?>, uri: Uri?) {
    if (uri != null) setPickedUri(pickedUri, uri)
}

/**
 * Runs onSuggest only while linkOpen holds false; when it holds true the callback is skipped
 * silently.
 */
fun invokeIfNotSending(onSuggest: () -> Unit, linkOpen: MutableState<Boolean>) { if (!readLinkFlag(linkOpen)) onSuggest() }
