/*
 * Builds and runs the settings dialog. currentStatus turns IdLearner, ReplyClear and Watcher state
 * into a Status snapshot. Dash maps that snapshot onto a header hero and three tiles, and populate
 * fills the body with rows bound to Preferences. The same three tile objects appear in the body's
 * tile row and are updated by Dash.update, so a single update call refreshes the header and the
 * cards together. When live is false the rows are still built, but every toggle and action
 * callback does nothing.
 */
package com.lanveza.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout

import com.lanveza.core.IdLearner
import com.lanveza.core.MessengerVersion
import com.lanveza.core.Preferences
import com.lanveza.core.ReplyClear
import com.lanveza.core.Watcher
import com.lanveza.features.MessageLoggerFeature
import com.lanveza.global.Global
import com.alretra.shared.AppControl
import com.alretra.shared.ui.Glyph
import com.alretra.shared.ui.SettingsKit

/** The settings dialog. Toggles go through kit controls (switches and rows). */
object SettingsDialog {

    /**
     * Health of one signal. MANUAL marks a hand-set override and takes precedence in the seen and
     * typing paths and in the reply path.
     */
    enum class Mode { READY, LEARNING, MANUAL, MISSING }

    /**
     * Immutable snapshot taken at one moment. anyLearning is true if any of the three modes is
     * LEARNING, and it decides both the hero wording and whether populate shows the learning
     * banner.
     */
    class Status(
        val seen: String,
        val seenMode: Mode,
        val typing: String,
        val typingMode: Mode,
        val reply: Mode,
    ) { val anyLearning get() = seenMode == Mode.LEARNING || typingMode == Mode.LEARNING || reply == Mode.LEARNING }

    fun currentStatus(): Status {
        // Runs before any IdLearner flag is read below; each currentStatus call takes a fresh
        // snapshot, which is why show and its ticker call it repeatedly.
        IdLearner.ensure()
        // A manual send override wins outright; otherwise only the exact texts "learned" and
        // "learning" are recognised, and any other value yields MISSING.
        val reply = if (IdLearner.manualSendActive) Mode.MANUAL else when (ReplyClear.statusText) {
            "learned" -> Mode.READY
            "learning" -> Mode.LEARNING
            else -> Mode.MISSING
        }
        // The order of checks sets precedence: manual beats not-found, and not-found beats
        // learning. For example, manual=false, learning=true, found=false gives MISSING, not
        // LEARNING.
        fun modeFor(manual: Boolean, learning: Boolean, found: Boolean) = when {
            manual -> Mode.MANUAL
            !found -> Mode.MISSING
            learning -> Mode.LEARNING
            else -> Mode.READY
        }
        return Status(
            seen = Watcher.activeLabel(Watcher.Kind.SEEN),
            seenMode = modeFor(IdLearner.manualSeenActive, IdLearner.learningSeen, Watcher.hasActive(Watcher.Kind.SEEN)),
            typing = Watcher.activeLabel(Watcher.Kind.TYPING),
            typingMode = modeFor(IdLearner.manualTypingActive, IdLearner.learningTyping, Watcher.hasActive(Watcher.Kind.TYPING)),
            reply = reply,
        )
    }

    /**
     * A null messengerVersion shows "dev", for example Global.VERSION followed by "  ·  Messenger
     * dev".
     */
    fun subtitle(messengerVersion: String?): String =
        "${Global.VERSION}  ·  Messenger ${messengerVersion ?: "dev"}"

    /**
     * Returns the status text, tone and whether the hero animates; animation is true only in the
     * learning case.
     */
    private fun heroStatus(st: Status): Triple<String, SettingsKit.Tone, Boolean> = when {
        st.anyLearning -> Triple("Learning this Messenger update", SettingsKit.Tone.WARN, true)
        // Only seen and typing count as missing here; a MISSING reply mode falls through to the
        // later cases.
        st.seenMode == Mode.MISSING || st.typingMode == Mode.MISSING -> Triple("Some signals not found", SettingsKit.Tone.WARN, false)
        // Paused only when both the seen and typing preferences are off; if either one is on, the
        // status reads active.
        !Preferences.isNoSeenEnabled && !Preferences.isNoTypingEnabled -> Triple("Ghost mode paused", SettingsKit.Tone.INFO, false)
        else -> Triple("Ghost mode active", SettingsKit.Tone.OK, false)
    }

    /**
     * LEARNING and MISSING both show a dash on the card; modeWord supplies the wording that tells
     * them apart.
     */
    private fun cardText(m: Mode) = when (m) {
        Mode.READY -> "Learned"
        Mode.MANUAL -> "Manual"
        else -> "—"
    }

    private fun modeWord(m: Mode) = when (m) {
        Mode.READY -> "Ready"
        Mode.MANUAL -> "Manual"
        Mode.LEARNING -> "Learning"
        Mode.MISSING -> "Not found"
    }

    /**
     * Mode to colour tone, matching the hero's use of WARN for learning and missing.
     */
    private fun tone(m: Mode) = when (m) {
        Mode.READY -> SettingsKit.Tone.OK
        Mode.MANUAL -> SettingsKit.Tone.INFO
        Mode.LEARNING, Mode.MISSING -> SettingsKit.Tone.WARN
    }

    /** References the body needs so they can be refreshed in place. */
    class Dash(val hero: SettingsKit.Hero, val seen: SettingsKit.Tile, val typing: SettingsKit.Tile, val reply: SettingsKit.Tile) {
        /**
         * Each tile's last argument is true only for LEARNING, consistent with the hero animating
         * only while learning.
         */
        fun update(st: Status) {
            val (status, tone, animating) = heroStatus(st)
            hero.setStatus(status, tone, animating)
            seen.update(cardText(st.seenMode), modeWord(st.seenMode), tone(st.seenMode), st.seenMode == Mode.LEARNING)
            typing.update(cardText(st.typingMode), modeWord(st.typingMode), tone(st.typingMode), st.typingMode == Mode.LEARNING)
            reply.update(cardText(st.reply), modeWord(st.reply), tone(st.reply), st.reply == Mode.LEARNING)
        }
    }

    /**
     * animate is passed to the hero alone; the tiles are created without it.
     */
    fun newDash(context: Context, messengerVersion: String?, animate: Boolean) = Dash(
        hero = SettingsKit.hero(context, "LanveZa", subtitle(messengerVersion), animate),
        seen = SettingsKit.tile(context, Glyph.EYE_OFF, "Seen"),
        typing = SettingsKit.tile(context, Glyph.TYPING, "Typing"),
        reply = SettingsKit.tile(context, Glyph.REPLY, "Reply"),
    )

    fun show(context: Context) {
        // One Dash is built per dialog and shared by the header, the body's tile row and the
        // ticker.
        val dash = newDash(context, MessengerVersion.versionName, animate = true)
        // Fills the tiles before the dialog appears, so nothing shows blank during the first
        // second.
        dash.update(currentStatus())
        // The body takes its own status snapshot; dismiss closes this dialog instance d.
        val dialog = SettingsKit.show(context, dash.hero.view) { content, d ->
            populate(context, content, currentStatus(), live = true, dismiss = { d.dismiss() }, dash = dash)
        }
        // Keep the header current while the dialog is open.
        val handler = Handler(Looper.getMainLooper())
        // Reschedules itself only while the dialog is showing. After dismissal, the next run finds
        // isShowing false and posts nothing, so polling stops within about one second.
        val tick = object : Runnable {
            override fun run() {
                if (dialog.isShowing) {
                    dash.update(currentStatus())
                    handler.postDelayed(this, 1000)
                }
            }
        }
        // The first tick is delayed because the dash was already updated just above.
        handler.postDelayed(tick, 1000)
    }

    /** Builds the dialog body; toggles and actions only take effect when [live]. */
    fun populate(context: Context, content: LinearLayout, st: Status, live: Boolean, dismiss: () -> Unit = {}, dash: Dash) {
        // A 1-pixel-wide spacer 10dp tall above the tiles.
        content.addView(View(context), LinearLayout.LayoutParams(1, SettingsKit.dp(context, 10)))

        // At-a-glance cards that carry the same status as the header.
        SettingsKit.tileRow(context, content, listOf(dash.seen, dash.typing, dash.reply))

        // Based on the snapshot st given to populate; the ticker refreshes only the dash, so this
        // banner stays as built until the body is rebuilt.
        if (st.anyLearning) {
            SettingsKit.banner(context, content,
                "Learning this Messenger version",
                "Messenger updated, so LanveZa is working out its new internal calls. Until it is sure, it blocks anything that could be a seen or typing signal. Just use Messenger as usual.",
                SettingsKit.Tone.WARN)
        }

        val ghost = SettingsKit.section(context, content, "Ghost mode")
        // Each switch starts from the preference value read at build time and writes back only
        // when live.
        SettingsKit.switchRow(context, ghost, "Disable Seen Indicator",
            "Read messages without alerting the sender.", Preferences.isNoSeenEnabled, Glyph.EYE_OFF) { on -> if (live) Preferences.isNoSeenEnabled = on }
        SettingsKit.switchRow(context, ghost, "Disable Typing Indicator",
            "Hide the typing animation while you write.", Preferences.isNoTypingEnabled, Glyph.TYPING) { on -> if (live) Preferences.isNoTypingEnabled = on }
        SettingsKit.switchRow(context, ghost, "Clear Banner When You Reply",
            "Sending a message clears that chat's unread banner. Only that chat, only right after you send.",
            Preferences.isClearOnReplyEnabled, Glyph.REPLY) { on -> if (live) Preferences.isClearOnReplyEnabled = on }
        SettingsKit.switchRow(context, ghost, "Disable Story Seen",
            "Watch stories without showing up in the viewer list.",
            Preferences.isNoStorySeenEnabled, Glyph.STORY) { on -> if (live) Preferences.isNoStorySeenEnabled = on }
        // Opens the id editor over this dialog without dismissing it.
        SettingsKit.actionRow(context, ghost, "Command ids", "Found automatically. Override by hand.", Glyph.HASH) {
            if (live) IdsEditor.show(context)
        }

        val messages = SettingsKit.section(context, content, "Messages")
        SettingsKit.switchRow(context, messages, "Logs Unsent Messages",
            "Keep a copy of messages people unsend or edit.", Preferences.isMessageLoggerEnabled, Glyph.LOG) { on -> if (live) Preferences.isMessageLoggerEnabled = on }
        SettingsKit.switchRow(context, messages, "Show Unsent Text In Chat",
            "Replace \"unsent a message\" with the original text.", Preferences.isLoggerInlineEnabled, Glyph.TRASH) { on -> if (live) Preferences.isLoggerInlineEnabled = on }
        SettingsKit.actionRow(context, messages, "Unsent & edited messages", "Open the log", Glyph.LOG) { if (live) MessageLogDialog.show(context) }

        val stories = SettingsKit.section(context, content, "Stories")
        SettingsKit.switchRow(context, stories, "Stop Story Auto-Swipe",
            "Stay on each story until you tap to move on.",
            Preferences.isStoryAutoSwipeDisabled, Glyph.STORY) { on -> if (live) Preferences.isStoryAutoSwipeDisabled = on }
        SettingsKit.switchRow(context, stories, "Story Download Button",
            "Show a ⬇ button in stories to save them to Downloads.",
            Preferences.isStoryDownloadEnabled, Glyph.DOWNLOAD) { on -> if (live) Preferences.isStoryDownloadEnabled = on }

        val privacy = SettingsKit.section(context, content, "Links & presence")
        SettingsKit.switchRow(context, privacy, "Remove Link Tracking",
            "Open links without Facebook's redirect and tracking tags.", Preferences.isCleanLinksEnabled, Glyph.LINK) { on -> if (live) Preferences.isCleanLinksEnabled = on }
        SettingsKit.switchRow(context, privacy, "Appear Offline",
            "Hide your \"Active now\" while still seeing others. Restart Messenger to apply.",
            Preferences.isAppearOfflineEnabled, Glyph.ACTIVE) { on -> if (live) Preferences.isAppearOfflineEnabled = on }
        // Debug/Experimental Option
        SettingsKit.switchRow(context, privacy, "Spoof Latest Version",
            "Sets Messenger version to 999.0.0.99.999 (Debug purposes).",
            Preferences.isSpoofVersionEnabled, Glyph.SHIELD) { on -> if (live) Preferences.isSpoofVersionEnabled = on }

        val tools = SettingsKit.section(context, content, "Tools")
        // Restarts right away, without a confirmation step.
        SettingsKit.actionRow(context, tools, "Restart Messenger", "Apply changes that need a restart", Glyph.REFRESH) {
            if (live) AppControl.restart(context)
        }
        SettingsKit.actionRow(context, tools, "Clear Messenger cache", "Free space used by cached media", Glyph.TRASH) {
            // The cache is cleared only after the user confirms and only when live.
            if (live) SettingsKit.confirm(context, "Clear cache?", "Cached images and videos will be downloaded again when needed.") {
                // Divides the returned count by 1,048,576 (2^20) to get the MB figure shown in the
                // toast.
                val freed = AppControl.clearCache(context) / 1_048_576
                android.widget.Toast.makeText(context, "Cleared $freed MB", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
        SettingsKit.actionRow(context, tools, "Reset learned data", "Re-detect message layout and chats, then restart", Glyph.RESET) {
            if (live) SettingsKit.confirm(context, "Reset learned data?",
                "LanveZa will re-learn automatically. Your logs are kept.") {
                // Preferences.NAME selects the preference store. The predicate matches names
                // starting with MessageLoggerFeature.LAYOUT. The restart runs only after
                // resetLearnedData returns.
                AppControl.resetLearnedData(context, prefsName = Preferences.NAME) { it.startsWith(MessageLoggerFeature.LAYOUT) }
                AppControl.restart(context)
            }
        }
        SettingsKit.actionRow(context, tools, "Debug Console", "Live list of Messenger's internal calls", Glyph.CONSOLE) {
            // Closes this dialog before the console overlay opens.
            if (live) { dismiss(); DebugConsoleOverlay.show(context) }
        }
    }
}
