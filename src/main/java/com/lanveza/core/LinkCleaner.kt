package com.lanveza.core

// SKELETON: to be filled in
object LinkCleaner {
    fun clean(url: String): String = TODO()
}
