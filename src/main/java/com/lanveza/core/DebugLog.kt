package com.lanveza.core

/** The door calls the Debug Console captures while it is open; its ctx shows the content type. */
object DebugLog {
    private const val KEEP = 500

    @Volatile var capturing = false

    private val buf = ArrayDeque<String>()

    fun add(label: String, contentType: Int?, argCount: Int) =
        note("$label#${contentType ?: "-"}  ($argCount args)")

    fun note(text: String) = synchronized(buf) {
        buf.addLast(text)
        if (buf.size > KEEP) buf.removeFirst()
    }

    /** The captured lines, oldest first. */
    fun lines(): List<String> = synchronized(buf) { buf.toList() }
}
