package com.lanveza.core

// SKELETON: to be filled in
object DebugLog {
    @Volatile var capturing = false
    fun add(label: String, contentType: Int?, argCount: Int): Unit = TODO()
    fun note(text: String): Unit = TODO()
    /** The captured lines, oldest first. */
    fun lines(): List<String> = TODO()
}
