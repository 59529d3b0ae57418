/*
 * Holds the fixed user-facing text for the settings screen: the app title, a version label, and a
 * title and description pair for each toggleable feature, grouped by area (privacy, spoofing,
 * stories, seen and typing). Every entry except VERSION is a compile-time constant, so its value
 * is inlined wherever it is used.
 */
package com.lanveza.global

object Global {

    // Messenger
    const val MESSENGER_Z_TITLE = "LanveZa"
    /**
     * Declared as a plain val rather than const val, so it is read at runtime instead of being
     * inlined.
     */
    val VERSION = "v1.1.0"

    // Global - This will establish the global names for certaing features
    const val APPEAR_OFFLINE_TITLE = "Appear Offline"
    const val APPEAR_OFFLINE_DESC = "Hide your \"Active now\" while still seeing others. Restart Messenger to apply."

    const val CLEAN_LINKS_TITLE = "Remove Link Tracking"
    const val CLEAN_LINKS_DESC = "Open links without Facebook's redirect and tracking tags."

    const val MESSAGE_LOG_FEATURE_TITLE = "Logs Unsent Messages"
    const val MESSAGE_LOG_FEATURE_DESC = "Keep a copy of messages people unsend or edit."
    /**
     * Shown in place of the log contents when nothing has been stored yet.
     */
    const val MESSAGE_LOG_FEATURE_EMPTY = "Nothing captured yet."
    const val MESSAGE_LOG_FEATURE_CLEAR = "Clear Unsent Log"

    const val LOGGER_INLINE_TITLE = "Show Unsent Text In Chat"
    const val LOGGER_INLINE_DESC = "Replace \"unsent a message\" with the original text."

    const val CLEAR_ON_REPLY_TITLE = "Clear Banner When You Reply"
    const val CLEAR_ON_REPLY_DESC = "Sending a message clears that chat's unread banner. Only that chat, only right after you send."

    // Spoof settings
    const val SPOOF_VERSION_FEATURE_TITLE = "Spoof Latest Version"
    /**
     * Describes the spoof feature only; changing this text does not change the version that is
     * reported.
     */
    const val SPOOF_VERSION_FEATURE_DESC = "Sets Messenger version to 999.0.0.99.999 (Debug purposes)."

    // Story Settings
    const val STORY_AUTOSWIPE_TITLE = "Stop Story Auto-Swipe"
    const val STORY_AUTOSWIPE_DESC = "Stay on each story until you tap to move on."

    const val NO_STORY_SEEN_FEATURE_TITLE = "Disable Story Seen"
    const val NO_STORY_SEEN_FEATURE_DESC = "Watch stories without showing up in the viewer list."

    const val STORY_DOWNLOAD_TITLE = "Story Download Button"
    /**
     * The description includes a non-ASCII arrow character, so the file's source encoding must
     * stay UTF-8.
     */
    const val STORY_DOWNLOAD_DESC = "Show a ⬇ button in stories to save them to Downloads."

    // Seen settings
    const val NO_SEEN_FEATURE_TITLE = "Disable Seen Indicator"
    const val NO_SEEN_FEATURE_DESC = "Read messages without alerting the sender."

    const val NO_TYPING_FEATURE_TITLE = "Disable Typing Indicator"
    const val NO_TYPING_FEATURE_DESC = "Hide the typing animation while you write."

}
