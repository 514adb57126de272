/*
 * Signs out by revoking the session on the server when a token is given, then always clears the
 * local identity. A network failure only changes the exit message.
 */
package ru.bribevia.app

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun OnlineController.logout(oldToken: String?) {
    val stopped = "Вы вышли из аккаунта. Его отметки и очередь сохранены отдельно."
    val localExit = "Вы вышли на этом устройстве. Отозвать сессию на сервере без связи не удалось."
    var exitMessage = stopped
    try {
        oldToken?.let { api.request("auth/logout", it, JSONObject()) }
    } catch (error: Exception) {
        // Cancellation is rethrown, but the finally block still clears the local state first.
        if (error is CancellationException) throw error
        exitMessage = localExit
    } finally {
        vault.write(null)
        // The commit result is not checked, unlike in authenticate.
        settings.edit().remove("user_id").remove("nickname").remove("active_account_id").commit()
        token = null
        userId = null
        activeAccountId = null
        nickname = ""
        authenticated = false
        initialImport = false
        busy = false
        revision++
        message = exitMessage
    }
}
