/*
 * Signs in or registers through the API, then makes the returned account the active one on this
 * device. The user id from the response must be all digits before anything is saved. Settings and
 * the vault get the identity and token, then the controller's in-memory fields and the account's
 * store flags are updated. Any exception goes to failed, and busy is cleared in every case.
 */
package ru.bribevia.app

import org.json.JSONObject

internal suspend fun OnlineController.authenticate(
    email: String,
    password: String,
    register: Boolean,
    nicknameInput: String
) {
    try {
        // The email is trimmed and the password is sent unchanged; registration also sends a
        // trimmed nickname and a fixed consent value.
        val credentials = JSONObject().put("email", email.trim()).put("password", password)
        if (register) credentials.put("nickname", nicknameInput.trim()).put("consent", "2026-11-15")
        val body = api.request(if (register) "auth/register" else "auth/login", body = credentials)
        val profile = body.getJSONObject("user")
        val id = profile.getString("id")
        // An id such as "42" passes, while "" or "a1" makes require throw, which is caught below
        // and passed to failed.
        require(id.matches(Regex("[0-9]+"))) { "Некорректный ответ сервера." }
        val accessToken = body.getString("access_token")
        // Guest data is offered for import only when no account was active and this one has no local store yet
        importGuest = activeAccountId == null && !store(id).initialized()
        // The vault is emptied before the settings commit and gets the new token only after it, so
        // a failed commit (check throws) leaves no new token stored.
        vault.write(null)
        check(
            settings.edit()
                .putString("user_id", id)
                .putString("active_account_id", id)
                .putString("nickname", profile.getString("nickname"))
                .commit()
        )
        vault.write(accessToken)
        userId = id
        activeAccountId = id
        nickname = profile.getString("nickname")
        token = accessToken
        authenticated = true
        check(
            store().prefs.edit()
                .putBoolean("download_prompt", true)
                .putBoolean("import_guest", importGuest)
                .commit()
        )
        initialImport = true
        authVisible = false
        revision++
    } catch (error: Exception) {
        failed(error)
    } finally {
        // Runs on success and on failure alike.
        busy = false
    }
}
