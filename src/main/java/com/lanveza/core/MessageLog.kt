package com.lanveza.core

// SKELETON: to be filled in
object MessageLog {
    class Entry(val time: Long, val kind: String, val oldText: String, val newText: String?)
    /** Newest first. */
    fun entries(): List<Entry> = TODO()
    fun clear(): Unit = TODO()
}
