package com.lanveza.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * The unsent and edited messages the logger caught, kept as a JSON array in [Preferences.NAME]
 * under a key that "Reset learned data" leaves alone, so the log outlives restarts and resets.
 */
object MessageLog {
    private const val KEY = "message_log"
    // Oldest entries drop off beyond this, so the prefs file stays small.
    private const val MAX = 200

    class Entry(val time: Long, val kind: String, val oldText: String, val newText: String?)

    /** Newest first. */
    fun entries(): List<Entry> {
        val arr = read()
        return (arr.length() - 1 downTo 0).map { i ->
            arr.getJSONObject(i).run { Entry(getLong("t"), getString("k"), getString("o"), optString("n", null)) }
        }
    }

    /** [kind] is "unsent" (no [newText]) or "edited". */
    @Synchronized
    fun add(kind: String, oldText: String, newText: String?) {
        val prefs = Preferences.prefs ?: return
        val arr = read().put(JSONObject().put("t", System.currentTimeMillis()).put("k", kind).put("o", oldText).put("n", newText))
        while (arr.length() > MAX) arr.remove(0)
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    @Synchronized
    fun clear() {
        Preferences.prefs?.edit()?.remove(KEY)?.apply()
    }

    private fun read() = JSONArray(Preferences.prefs?.getString(KEY, null) ?: "[]")
}
