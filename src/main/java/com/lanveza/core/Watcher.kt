package com.lanveza.core

// SKELETON: to be filled in
object Watcher {
    enum class Kind { SEEN, TYPING, SEND }

    fun isActive(kind: Kind, ctx: String): Boolean = TODO()
    fun mayBlock(kind: Kind, ctx: String): Boolean = TODO()
    fun onCall(ctx: String, args: Array<Any?>?, mqtt: Boolean): Unit = TODO()
    fun hasActive(kind: Kind): Boolean = TODO()
    fun activeLabel(kind: Kind): String = TODO()
    fun warn(text: String): Unit = TODO()
    fun event(text: String): Unit = TODO()
    fun noteLib(lib: String): Unit = TODO()
    /** Events and warnings, oldest first, for the Debug Console. */
    fun recent(): List<String> = TODO()
}
