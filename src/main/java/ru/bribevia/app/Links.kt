package ru.bribevia.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

/** True for an http or https address; blank or other strings are no link to open. */
fun String.isWebLink(): Boolean = startsWith("https://", ignoreCase = true) || startsWith("http://", ignoreCase = true)

/**
 * Opens the url with the handler. When nothing can open it, linkError is set so the card can say
 * so; a link that opens clears it again.
 */
fun open(uriHandler: UriHandler, linkError: MutableState<Boolean>, url: String) {
    linkError.value = runCatching { uriHandler.openUri(url) }.isFailure
}
