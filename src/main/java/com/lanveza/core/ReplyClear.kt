package com.lanveza.core

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

/** Lets the seen that follows your own reply through, so that chat's unread banner clears. */
object ReplyClear {
    // Only the seen Messenger sends right after the reply.
    private const val WINDOW_MS = 5000L

    private val sent = ConcurrentHashMap<String, Long>()

    /** A send on [chat] ("" = chat unknown, any chat). */
    fun allow(chat: String) { sent[chat] = SystemClock.elapsedRealtime() }

    /** True once per send, and only shortly after it. */
    fun consume(chat: String): Boolean {
        val at = sent.remove(chat) ?: return false
        return SystemClock.elapsedRealtime() - at < WINDOW_MS
    }

    val statusText: String get() = when {
        Watcher.idOf(Watcher.Kind.SEND) != null -> "learned"
        IdLearner.learning(Watcher.Kind.SEND) -> "learning"
        else -> "missing"
    }
}
