package com.lanveza.core

/** Which chat a door call is about. */
object GhostChats {
    /** The thread key: the first argument after the content type that looks like one. */
    fun tokenOf(args: Array<Any?>): String? {
        for (a in args.drop(1)) {
            if (a is Long && (a >= 1_000_000 || a <= -1_000_000)) return a.toString()
            if (a is String && a.length >= 6 && a.all { it in '0'..'9' }) return a
        }
        return null
    }
}
