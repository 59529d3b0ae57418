/*
 * Feeds rows to the hooked ResultSet constructor the way Messenger builds result sets, then checks
 * what MessageLog records, what the rows show and what the dialog lists. A message whose text
 * turns null is logged as unsent, and one whose text changes is logged as edited. Layouts are
 * learned per column-type signature and kept under logger_layouts_ keys. The file also checks the
 * version spoof on getPackageInfo.
 */
package com.lanveza

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alretra.shared.AppControl
import com.facebook.msys.mci.ResultSet
import com.lanveza.core.MessageLog
import com.lanveza.core.MessengerVersion
import com.lanveza.core.MsysRows
import com.lanveza.core.Preferences
import com.lanveza.global.Global
import com.lanveza.ui.MessageLogDialog
import de.robv.android.xposed.XposedBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MessageLoggerTest {
    // A thread's messages: id, text, timestamp.
    private val msgs = byteArrayOf(ResultSet.STRING, ResultSet.STRING, ResultSet.LONG)
    /**
     * single() fails the test unless ResultSet has exactly one constructor.
     */
    private val ctor = ResultSet::class.java.constructors.single()

    /** Messenger building a result set as rows arrive. */
    private fun arrive(types: ByteArray, vararg rows: Array<Any?>) = XposedBridge.callHooked(ctor, null, types, rows)
    /**
     * Each entry is written as kind:old>new, and a null new text prints as "null".
     */
    private fun log() = MessageLog.entries().map { "${it.kind}:${it.oldText}>${it.newText}" }

    @Before fun start() {
        Messenger.start()
        Preferences.isMessageLoggerEnabled = true
    }

    @Test fun unsentAndEditedMessagesAreLoggedShownAndCleared() {
        Preferences.isLoggerInlineEnabled = true
        arrive(msgs, arrayOf("mid.\$cAAB1", "see you at 8", 1L), arrayOf("mid.\$cAAB2", "ok", 2L))
        // The same two ids arrive again: the first text became null and the second one changed.
        val rs = arrive(msgs, arrayOf("mid.\$cAAB1", null, 1L), arrayOf("mid.\$cAAB2", "ok, on my way", 2L))

        assertEquals(listOf("edited:ok>ok, on my way", "unsent:see you at 8>null"), log())
        // Inline: the unsent row shows its text again.
        assertEquals("see you at 8", MsysRows.str(rs, 0, 1))

        MessageLogDialog.show(RuntimeEnvironment.getApplication())
        // The dialog's views are reached through the latest shadow dialog's decor view.
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        val shown = views(root).map { it.text.toString() }
        assertEquals(true, shown.containsAll(listOf("see you at 8", "ok", "→ ok, on my way")))
        views(root).single { it.text.toString() == Global.MESSAGE_LOG_FEATURE_CLEAR }.performClick()
        assertEquals(emptyList<String>(), log())
    }

    @Test fun spoofSwitchChangesTheReportedVersion() {
        val pm = RuntimeEnvironment.getApplication().packageManager
        shadowOf(pm).installPackage(PackageInfo().apply { packageName = Messenger.PACKAGE; versionName = "588.0.0.1" })
        val get = ApplicationPackageManager::class.java.getMethod("getPackageInfo", String::class.java, Int::class.java)
        fun version() = (XposedBridge.callHooked(get, pm, Messenger.PACKAGE, 0) as PackageInfo).versionName

        Preferences.isSpoofVersionEnabled = true
        // With the switch on, the package manager reports the spoof version instead of the
        // installed 588.0.0.1.
        assertEquals("999.0.0.99.999", version())
        // The ids still come from the archive's real version.
        assertEquals("588.0.0.1", MessengerVersion.versionName)
        Preferences.isSpoofVersionEnabled = false
        assertEquals("588.0.0.1", version())
    }

    @Test fun layoutsAreLearnedPerSignatureAndOnlyTextChangesOfMessagesAreLogged() {
        val prefs = Preferences.prefs!!
        // A thread list (names, no message ids) is marked and logs nothing.
        val threads = byteArrayOf(ResultSet.LONG, ResultSet.STRING)
        arrive(threads, arrayOf(1L, "Ann"))
        arrive(threads, arrayOf(1L, null))
        // "-" stored for the thread-list signature marks it as no message layout.
        assertEquals("-", prefs.getString("logger_layouts_" + MsysRows.signature(threads), null))

        // A photo (never any text) is no unsent message; a reloaded unsent row is logged once.
        arrive(msgs, arrayOf("mid.\$cP", null, 1L), arrayOf("mid.\$cU", "hi", 2L))
        arrive(msgs, arrayOf("mid.\$cP", null, 1L), arrayOf("mid.\$cU", "", 2L))
        arrive(msgs, arrayOf("mid.\$cU", null, 2L))
        // Row P is null from the start and is never logged. Row U goes "hi", then empty, then
        // null, and yields the single entry unsent with old text hi.
        assertEquals("0,1", prefs.getString("logger_layouts_" + MsysRows.signature(msgs), null))
        assertEquals(listOf("unsent:hi>null"), log())

        // With logging off nothing is logged.
        Preferences.isMessageLoggerEnabled = false
        arrive(msgs, arrayOf("mid.\$cE", "a", 3L))
        arrive(msgs, arrayOf("mid.\$cE", "b", 3L))
        // The a-to-b change was not logged, so only the earlier entry remains.
        assertEquals(1, log().size)

        // Reset learned data drops the layouts and keeps the log.
        AppControl.resetLearnedData(RuntimeEnvironment.getApplication(), Preferences.NAME) { it.startsWith("logger_layouts_") }
        assertNull(prefs.getString("logger_layouts_" + MsysRows.signature(msgs), null))
        assertEquals(1, log().size)
    }

    /**
     * Every TextView in the tree, depth first; other leaf views give nothing.
     */
    private fun views(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { views(v.getChildAt(it)) }
        else -> emptyList()
    }
}
