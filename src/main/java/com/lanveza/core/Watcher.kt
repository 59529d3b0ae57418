package com.lanveza.core

import android.util.Log

/**
 * Decides which calls carry a seen, typing or send signal, and keeps the events and warnings the
 * Debug Console shows.
 *
 * A signal is a door content type ("#92", the end of a ctx like "dispatchVJO#92") or an MQTT
 * channel ("/t_st", from a ctx like "mqtt:/t_st").
 */
object Watcher {
    private const val TAG = "LanveZa-Watch"
    private const val KEEP = 200

    enum class Kind { SEEN, TYPING, SEND }

    private val log = ArrayDeque<String>()

    /** The manual value first, else this version's id, else the learned one. */
    internal fun idOf(kind: Kind): String? = IdLearner.manual(kind) ?: when (kind) {
        Kind.SEEN -> MessengerVersion.ids?.seen
        Kind.TYPING -> MessengerVersion.ids?.typing
        Kind.SEND -> null
    }?.let { "#$it" } ?: IdLearner.learned(kind)

    private fun signals(kind: Kind): List<String> {
        val id = idOf(kind)
        // Typing also goes out on the /t_st channel, unless a manual channel replaces it.
        return if (kind == Kind.TYPING && id?.startsWith("/") != true) listOfNotNull(id, "/t_st")
        else listOfNotNull(id)
    }

    private fun signalOf(ctx: String) =
        if (ctx.startsWith("mqtt:")) ctx.removePrefix("mqtt:") else "#" + ctx.substringAfterLast('#')

    /** While a kind is being learned, every candidate counts, so nothing that could be it leaks. */
    fun isActive(kind: Kind, ctx: String): Boolean {
        val sig = signalOf(ctx)
        return sig in signals(kind) || (IdLearner.learning(kind) && IdLearner.isCandidate(kind, sig))
    }

    /** A call that may be the user's own send is never blocked. */
    fun mayBlock(kind: Kind, ctx: String) = isActive(kind, ctx) && !isActive(Kind.SEND, ctx)

    fun onCall(ctx: String, args: Array<Any?>?, mqtt: Boolean) = IdLearner.onCall(ctx, args, mqtt)

    fun hasActive(kind: Kind) = signals(kind).isNotEmpty() || IdLearner.learning(kind)

    fun activeLabel(kind: Kind) = signals(kind).firstOrNull() ?: "—"

    fun warn(text: String) { Log.w(TAG, text); keep("! $text") }

    fun event(text: String) { Log.i(TAG, text); keep(text) }

    fun noteLib(lib: String) = event("library loaded: $lib")

    /** Events and warnings, oldest first, for the Debug Console. */
    fun recent(): List<String> = synchronized(log) { log.toList() }

    private fun keep(line: String) = synchronized(log) {
        log.addLast(line)
        if (log.size > KEEP) log.removeFirst()
    }
}
