/*
 * Adapts a URI handler and an error flag into a plain (String) -> Unit callback that hands each
 * URL to open.
 */
package ru.bribevia.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

internal class EntryDetailsOpenLink(
    private val uriHandler: UriHandler,
    private val linkError: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(url: String) {
        open(uriHandler, linkError, url)
    }
}
