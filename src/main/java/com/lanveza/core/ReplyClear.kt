package com.lanveza.core

// SKELETON: to be filled in
object ReplyClear {
    fun allow(chat: String): Unit = TODO()
    fun consume(chat: String): Boolean = TODO()
    val statusText: String get() = TODO()
}
