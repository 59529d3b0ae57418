package com.lanveza.core

// SKELETON: to be filled in
object GhostChats {
    fun tokenOf(args: Array<Any?>): String? = TODO()
}
