package com.lanveza.core

import android.content.SharedPreferences
import android.os.SystemClock
import android.widget.EditText
import android.widget.TextView
import com.lanveza.core.Watcher.Kind
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedHelpers

/**
 * The command ids entered in the Command ids editor, and the ones learned where neither they nor
 * the Messenger version give one. Learning reads the composer: a door call just after a keystroke
 * may be typing, one just after the text was sent may be the send, and the first call on a new
 * chat while the composer is idle may be the seen.
 */
object IdLearner {
    // Sightings (each in its own window or chat) before a candidate is taken.
    private const val SURE_AFTER = 3
    private const val TYPING_MS = 3000L
    private const val SEND_MS = 2000L

    // As ensure() read them: "#N" or "/channel". Manual ones change only on the next launch.
    @Volatile private var manual = emptyMap<Kind, String>()
    @Volatile private var learned = emptyMap<Kind, String>()
    @Volatile private var loadedFrom: SharedPreferences? = null
    @Volatile private var composerHooked = false

    private class Cand(var n: Int, var window: String)
    private val cands = Kind.values().associateWith { HashMap<String, Cand>() }
    private val chats = HashSet<String>()
    private var typingUntil = 0L
    private var sendUntil = 0L
    private var hadText = false
    private var window = 0

    private fun key(kind: Kind, isLearned: Boolean) =
        (if (isLearned) "ids_learned_" else "ids_manual_") + kind.name.lowercase()

    // The saved values, shown in the editor even before they apply.
    private fun saved(kind: Kind) = Preferences.prefs?.getString(key(kind, false), null)
    fun manualSeen() = saved(Kind.SEEN)
    fun manualTyping() = saved(Kind.TYPING)
    fun manualSend() = saved(Kind.SEND)

    fun setManual(seen: String?, typing: String?, send: String?) {
        val ed = Preferences.prefs?.edit() ?: return
        for ((k, v) in listOf(Kind.SEEN to seen, Kind.TYPING to typing, Kind.SEND to send))
            if (v == null) ed.remove(key(k, false)) else ed.putString(key(k, false), v)
        ed.apply()
    }

    fun manual(kind: Kind): String? { ensure(); return manual[kind] }
    fun learned(kind: Kind): String? { ensure(); return learned[kind] }

    val manualSeenActive get() = manual(Kind.SEEN) != null
    val manualTypingActive get() = manual(Kind.TYPING) != null
    val manualSendActive get() = manual(Kind.SEND) != null

    /** Learning runs for a kind left without an id, once the composer can be watched. */
    fun learning(kind: Kind) = composerHooked && Watcher.idOf(kind) == null
    val learningSeen get() = learning(Kind.SEEN)
    val learningTyping get() = learning(Kind.TYPING)

    /** Loads the ids once per settings file, i.e. once per launch. */
    @Synchronized fun ensure() {
        val p = Preferences.prefs ?: return
        if (p === loadedFrom) return
        loadedFrom = p
        manual = Kind.values().mapNotNull { k ->
            p.getString(key(k, false), null)?.let { k to if (it.startsWith("/")) it else "#$it" }
        }.toMap()
        learned = Kind.values().mapNotNull { k -> p.getString(key(k, true), null)?.let { k to it } }.toMap()
    }

    /** The learned ids stay in use until the next launch, which learns afresh. */
    fun relearn() {
        val ed = Preferences.prefs?.edit() ?: return
        Kind.values().forEach { ed.remove(key(it, true)) }
        ed.apply()
    }

    fun hookComposer() {
        val int = Int::class.javaPrimitiveType
        XposedHelpers.findAndHookMethod(TextView::class.java, "onTextChanged",
            CharSequence::class.java, int, int, int, object : XC_MethodHook() {
                override fun afterHookedMethod(p: MethodHookParam) {
                    if (p.thisObject is EditText) onText((p.args[0] as? CharSequence).isNullOrEmpty())
                }
            })
        composerHooked = true
    }

    @Synchronized private fun onText(empty: Boolean) {
        val now = SystemClock.elapsedRealtime()
        if (!empty) {
            // A keystroke opens a typing window, or keeps the open one going.
            if (now >= typingUntil) window++
            typingUntil = now + TYPING_MS
            sendUntil = 0
            hadText = true
        } else if (hadText) {
            // Text that goes empty after a message was most likely sent.
            hadText = false
            typingUntil = 0
            sendUntil = now + SEND_MS
            window++
        }
    }

    @Synchronized fun onCall(ctx: String, args: Array<Any?>?, mqtt: Boolean) {
        if (mqtt || !composerHooked) return
        val sig = "#" + (ctx.substringAfterLast('#').toIntOrNull() ?: return)
        val now = SystemClock.elapsedRealtime()
        val chat = args?.let { GhostChats.tokenOf(it) }
        val newChat = chat != null && chats.add(chat)
        when {
            now < sendUntil -> tally(Kind.SEND, sig, "w$window")
            now < typingUntil -> tally(Kind.TYPING, sig, "w$window")
            newChat -> tally(Kind.SEEN, sig, chat!!)
        }
    }

    private fun tally(kind: Kind, sig: String, window: String) {
        // Another kind's id is never a candidate (the seen that follows a send is no send).
        if (!learning(kind) || Kind.values().any { it != kind && Watcher.idOf(it) == sig }) return
        val c = cands.getValue(kind).getOrPut(sig) { Cand(0, "") }
        if (c.window == window) return
        c.window = window
        if (++c.n < SURE_AFTER) return
        learned = learned + (kind to sig)
        cands.getValue(kind).clear()
        Preferences.prefs?.edit()?.putString(key(kind, true), sig)?.apply()
        Watcher.event("learned ${kind.name.lowercase()}: $sig")
    }

    @Synchronized fun isCandidate(kind: Kind, sig: String) = sig in cands.getValue(kind)
}
