/*
 * Plays Messenger's door calls (dispatchVJO with a type and a chat id) and MQTT publishes through
 * the hooks, then checks which ones reached the stubs, whose RAN lists record each call that went
 * through. Every test starts Messenger first; after the first start in the JVM this only reloads
 * Preferences. Both RAN lists are then cleared. The tests cover blocking seen and typing, the
 * one-shot seen allowed after a reply, manual ids taking effect after a restart, link cleaning,
 * appear offline, and the chat-token and link rules.
 */
package com.lanveza

import android.app.QueuedWork
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.facebook.mqtt.service.XplatNativeClientWrapper
import com.facebook.sdk.mca.MailboxSDKJNI
import com.lanveza.core.GhostChats
import com.lanveza.core.IdLearner
import com.lanveza.core.LinkCleaner
import com.lanveza.core.Preferences
import com.lanveza.ui.IdsEditor
import de.robv.android.xposed.XposedBridge
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Ghost mode on Messenger 588, whose ids are known: seen 92, typing 100. */
@RunWith(RobolectricTestRunner::class)
class GhostModeTest {
    /**
     * There are two chats. A door call that passes is recorded as "SDK#type:chat", for example
     * "SDK#92:1000001".
     */
    private val a = 1_000_001L
    private val b = 2_000_002L
    private val mqtt = XplatNativeClientWrapper()

    /**
     * The RAN lists are shared statics and would carry calls over from the previous test without
     * this clear.
     */
    @Before fun open() {
        Messenger.start()
        MailboxSDKJNI.RAN.clear(); XplatNativeClientWrapper.RAN.clear()
    }

    /**
     * Messenger.call picks the declared method by name and argument count, here the four-parameter
     * dispatchVJO, called with no receiver.
     */
    private fun door(type: Int, chat: Long = a) = Messenger.call(MailboxSDKJNI::class.java.name, "dispatchVJO", null, type, chat, "p")
    private fun publish(topic: String) = Messenger.call(XplatNativeClientWrapper::class.java.name, "publish", mqtt, topic, "{}")

    // What a relaunch of Messenger does: the settings are read again from their file.
    private fun restart() {
        // Waits for pending preference writes to finish before the shadow context is reset. The
        // Preferences read next then comes from what was written.
        QueuedWork.waitToFinish()
        ShadowContextImpl.reset()
        Preferences.init(RuntimeEnvironment.getApplication())
    }

    /**
     * While the setting is on, the seen 92 is dropped and type 7 passes. After it is turned off,
     * the next 92 passes, so RAN holds 7 and then 92.
     */
    @Test fun disableSeenSkipsOnlyTheSeenWhileOn() {
        door(92); door(7)
        Preferences.isNoSeenEnabled = false
        door(92)
        assertEquals(listOf("SDK#7:$a", "SDK#92:$a"), MailboxSDKJNI.RAN)
    }

    /**
     * While typing is blocked, door 100 and the /t_st and /t_sp publishes are dropped and /x
     * passes. After the switch is off, door 100 and /t_st both go through.
     */
    @Test fun disableTypingSkipsTheDoorAndTheMqttTopics() {
        door(100); publish("/t_st"); publish("/t_sp"); publish("/x")
        Preferences.isNoTypingEnabled = false
        door(100); publish("/t_st")
        assertEquals(listOf("SDK#100:$a"), MailboxSDKJNI.RAN)
        assertEquals(listOf("publish:/x", "publish:/t_st"), XplatNativeClientWrapper.RAN)
    }

    /**
     * With 7 as the reply id, a send on chat a lets one seen on a through. The seen on b stays
     * blocked, the first seen on a passes, and the second seen on a is blocked again.
     */
    @Test fun replyLetsThatChatsNextSeenThroughOnce() {
        IdLearner.setManual(null, null, "7")
        restart()
        Preferences.isClearOnReplyEnabled = true
        door(7, a); door(92, b); door(92, a); door(92, a)
        assertEquals(listOf("SDK#7:$a", "SDK#92:$a"), MailboxSDKJNI.RAN)
    }

    /**
     * The editor's first text field is the seen id. "ab c" is refused with a toast and nothing is
     * stored; "93" is stored. Before the restart 93 still passes; after it, 93 is blocked and 92
     * passes. The RAN list shows 93, 93, 92.
     */
    @Test fun savedCommandIdsReplaceTheVersionsAfterARestart() {
        val ctx = RuntimeEnvironment.getApplication()
        fun save(seen: String) {
            val ui = IdsEditor.build(ctx, "", "", "", { s, t, r -> IdLearner.setManual(s, t, r) }, {}, {})
            // Collects the view and all of its descendants, depth first.
            fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: listOf())
            all(ui).filterIsInstance<EditText>().first().setText(seen)
            all(ui).first { it is TextView && it.text.toString() == "Save" }.performClick()
        }
        door(93)
        save("ab c")
        assertEquals("Use a number like 92 or a channel like /t_st", ShadowToast.getTextOfLatestToast())
        assertNull(IdLearner.manualSeen())
        save("93")
        door(93)
        restart()
        door(93); door(92)
        assertEquals(listOf("SDK#93:$a", "SDK#93:$a", "SDK#92:$a"), MailboxSDKJNI.RAN)
    }

    /**
     * The facebook redirect is unwrapped to its u parameter and fbclid is dropped. This is checked
     * both for WebView.loadUrl and for a VIEW intent passed to startActivity.
     */
    @Test fun trackedLinksOpenClean() {
        Preferences.isCleanLinksEnabled = true
        val app = RuntimeEnvironment.getApplication()
        val web = WebView(app)
        XposedBridge.callHooked(WebView::class.java.getMethod("loadUrl", String::class.java), web,
            "https://l.facebook.com/l.php?u=https%3A%2F%2Fexample.com%2Fa%3Fx%3D1%26fbclid%3DIw1&h=AT0")
        assertEquals("https://example.com/a?x=1", shadowOf(web).lastLoadedUrl)
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/p?fbclid=Iw2")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        XposedBridge.callHooked(ContextWrapper::class.java.getMethod("startActivity", Intent::class.java), app, view)
        assertEquals("https://example.com/p", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun appearOfflineKeepsMessengerInTheBackground() {
        Preferences.isAppearOfflineEnabled = true
        // The true passed by Messenger reaches the client as false.
        Messenger.call(XplatNativeClientWrapper::class.java.name, "setForeground", mqtt, true)
        assertEquals(listOf("setForeground:false"), XplatNativeClientWrapper.RAN)
    }

    // The reply allowance lasts only a few seconds; one from MQTT (chat unknown) serves any chat.
    @Test fun replyAllowanceExpiresAndAnMqttSendServesAnyChat() {
        // The reply id is an MQTT topic here, so a publish on /send counts as a reply with no
        // known chat.
        IdLearner.setManual(null, null, "/send")
        restart()
        Preferences.isClearOnReplyEnabled = true
        publish("/send")
        // Six seconds later the allowance from the first /send has expired, so this seen on b
        // stays blocked. The second /send then lets exactly one seen through, on b, and the later
        // one on a is blocked.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        door(92, b)
        publish("/send"); door(92, b); door(92, a)
        assertEquals(listOf("SDK#92:$b"), MailboxSDKJNI.RAN)
    }

    // While the reply id is unknown the composer is watched for it, and the seen that follows a
    // send is still no candidate: it stays blocked.
    @Test fun theSeenAfterASendStaysBlockedWhileTheReplyIsLearned() {
        val composer = EditText(RuntimeEnvironment.getApplication())
        // Each round types text, clears the composer, then sends a seen. None of the three seen
        // calls reaches the door.
        repeat(3) {
            Messenger.call("android.widget.TextView", "onTextChanged", composer, "hi", 0, 0, 2)
            Messenger.call("android.widget.TextView", "onTextChanged", composer, "", 0, 2, 0)
            door(92)
        }
        assertEquals(listOf<String>(), MailboxSDKJNI.RAN)
    }

    @Test fun chatTokensAndLinkRules() {
        // Examples of the token: "1234567" from a mix of longs and digit strings, "-1000000" when
        // the other value is 0, and null when a string holds a non-digit.
        assertEquals("1234567", GhostChats.tokenOf(arrayOf(1_000_000L, 999_999L, "12345", "1234567", 2_000_000L)))
        assertEquals("-1000000", GhostChats.tokenOf(arrayOf(0, -1_000_000L)))
        assertNull(GhostChats.tokenOf(arrayOf(1_000_000L, "12345a")))
        assertEquals("https://a.org/?id=3&utm=k", LinkCleaner.clean("https://lm.facebook.com/l.php?u=https%3A%2F%2Fa.org%2F%3Fid%3D3%26utm_source%3Dfb%26utm%3Dk"))
        // assertSame: links with no redirect to unwrap and no tracking parameter to drop come back
        // as the very same string object.
        for (same in listOf("https://a.org/?q=a%20b+c", "mailto:x@a.org?subject=fbclid", "https://l.facebook.com/other?u=x"))
            assertSame(same, LinkCleaner.clean(same))
    }
}
