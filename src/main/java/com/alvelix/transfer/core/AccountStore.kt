/*
 * Keeps the Account in a private SharedPreferences file under the keys id, name, token and since.
 * save writes all four keys and clear removes them. Both use apply, so the write finishes in the
 * background after the call returns.
 */
package com.alvelix.transfer.core

import android.content.Context

object AccountStore {
    private const val PREF = "beam_account"

    fun load(context: Context): Account {
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val id = prefs.getLong("id", 0)
        val name = prefs.getString("name", "") ?: ""
        val token = prefs.getString("token", "") ?: ""
        val since = prefs.getLong("since", 0)
        // A zero id, an empty name or an empty token yields a blank default Account, so a partial
        // record reads back as signed out.
        return if (id > 0 && name.isNotEmpty() && token.isNotEmpty()) Account(id, name, since, token) else Account()
    }

    fun save(context: Context, a: Account) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putLong("id", a.id).putString("name", a.name).putString("token", a.token).putLong("since", a.since).apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .remove("id").remove("name").remove("token").remove("since").apply()
    }
}
