package ru.bribevia.app

import android.content.SharedPreferences

/**
 * Keeps the session token of the signed-in account. Writing null forgets it.
 */
class SessionVault(private val prefs: SharedPreferences) {
    fun read(): String? = prefs.getString(KEY, null)

    fun write(token: String?) {
        val editor = prefs.edit()
        if (token == null) editor.remove(KEY) else editor.putString(KEY, token)
        editor.commit()
    }

    private companion object {
        const val KEY = "session_token"
    }
}
