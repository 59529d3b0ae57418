package com.alretra.shared.ui

/** The vector glyphs the shared kit draws with [GlyphView]. */
enum class Glyph {
    /**
     * Each constant needs its own branch in GlyphView's exhaustive when.
     */
    EYE_OFF, TYPING, REPLY, STORY, GHOST, DOWNLOAD, ACTIVE,
    LINK, LOG, CODE, HASH, REFRESH, RESET, TRASH, USERS, SHIELD,
    CONSOLE, CHEVRON, SPARK,
}
