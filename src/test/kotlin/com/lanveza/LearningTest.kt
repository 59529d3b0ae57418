/*
 * Starts Messenger as a version with no known command ids, so seen, typing and reply all begin in
 * LEARNING. It then teaches the ids through the composer and the door calls that follow typing and
 * sending. After three rounds, typing reads #100, typing and reply are READY, and seen is still
 * LEARNING.
 */
package com.lanveza

import com.facebook.orca.MainActivity
import com.facebook.sdk.mca.MailboxSDKJNI
import com.lanveza.ui.SettingsDialog
import com.lanveza.ui.SettingsDialog.Mode.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A Messenger version whose ids are not known yet. */
@RunWith(RobolectricTestRunner::class)
class LearningTest {
    @Test fun typingThenSendingTeachesTheTypingAndReplyIds() {
        Messenger.start("600.0.0.1")
        val composer = Robolectric.buildActivity(MainActivity::class.java).setup().get().composer
        fun text(t: String, before: Int) = Messenger.call("android.widget.TextView", "onTextChanged", composer, t, 0, before, t.length)
        fun door(type: Int) = Messenger.call(MailboxSDKJNI::class.java.name, "dispatchVJO", null, type, 1_000_001L, "p")
        SettingsDialog.currentStatus().run { assertEquals(listOf(LEARNING, LEARNING, LEARNING), listOf(seenMode, typingMode, reply)) }
        // In each round, text in the composer is followed by door 100, which is held back as a
        // possible typing signal. Clearing the text is followed by door 7, the send, which passes.
        repeat(3) { text("hi", 0); door(100); text("", 2); door(7) }
        // Until it is sure, the possible typing is blocked; the send always goes out.
        assertEquals(List(3) { "SDK#7:1000001" }, MailboxSDKJNI.RAN)
        val st = SettingsDialog.currentStatus()
        assertEquals(listOf("#100", "LEARNING", "READY", "READY"), listOf(st.typing, "${st.seenMode}", "${st.typingMode}", "${st.reply}"))
    }
}
