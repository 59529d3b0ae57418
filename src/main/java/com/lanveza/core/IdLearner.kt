package com.lanveza.core

// SKELETON: to be filled in
object IdLearner {
    fun manualSeen(): String? = TODO()
    fun manualTyping(): String? = TODO()
    fun manualSend(): String? = TODO()
    fun setManual(seen: String?, typing: String?, send: String?): Unit = TODO()
    val manualSeenActive: Boolean get() = TODO()
    val manualTypingActive: Boolean get() = TODO()
    val manualSendActive: Boolean get() = TODO()
    val learningSeen: Boolean get() = TODO()
    val learningTyping: Boolean get() = TODO()
    fun ensure(): Unit = TODO()
    fun relearn(): Unit = TODO()
    fun hookComposer(): Unit = TODO()
}
