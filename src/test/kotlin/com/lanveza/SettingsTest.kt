/*
 * Drives the settings dialog that opens from the badge the hooked onResume puts on Messenger's
 * activity. The tests check its header, its switches, its action rows and the debug console
 * overlay. Before each test, Messenger is started, a manual reply id is set, MainActivity is built
 * and the hooked onResume runs. The helpers find views by their text in the view tree. confirm
 * presses the latest alert's positive button and idles the main looper, so the work it posts runs.
 */
package com.lanveza

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import com.facebook.mqtt.service.XplatNativeClientWrapper
import com.facebook.orca.MainActivity
import com.lanveza.core.DebugLog
import com.lanveza.core.IdLearner
import com.lanveza.core.MessageLog
import com.lanveza.core.Preferences
import com.lanveza.ui.SettingsDialog
import com.lanveza.ui.SettingsDialog.Mode.*
import com.lanveza.ui.SettingsDialog.Status
import de.robv.android.xposed.XposedBridge
import java.io.File
import java.time.Duration
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var act: MainActivity

    @Before fun openMessenger() {
        Messenger.start()
        // The reply id set by hand, so the header is past learning.
        IdLearner.setManual(null, null, "77")
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        XposedBridge.callHooked(Activity::class.java.getDeclaredMethod("onResume"), act)
    }

    /**
     * The view and all of its descendants, depth first.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: listOf())
    private fun texts(v: View) = all(v).mapNotNull { (it as? TextView)?.text?.toString() }
    private fun settings(): Dialog {
        // The badge is found by its tag on the activity's decor view.
        act.window.decorView.findViewWithTag<View>("lanveza_badge").performClick()
        return ShadowDialog.getLatestDialog()
    }
    /**
     * A row is the grandparent of its title TextView, and taps go to the row.
     */
    private fun row(d: Dialog, title: String) = all(d.window!!.decorView).first { it is TextView && it.text.toString() == title }.parent.parent as View
    /**
     * Runs the main-looper tasks due within ms of the paused clock.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun confirm() { ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }

    @Test fun settingsOpenFromMessengerWithTheStateAndFollowIt() {
        val d = settings()
        assertTrue(texts(d.window!!.decorView).containsAll(listOf("LanveZa", "v1.1.0  ·  Messenger 588.0.0.1",
            "Ghost mode active", "Seen", "Typing", "Reply", "Ready", "Manual")))
        // Turning both indicators off pauses ghost mode. The header shows this once the looper has
        // run for a second.
        row(d, "Disable Seen Indicator").performClick()
        row(d, "Disable Typing Indicator").performClick()
        idle(1000)
        assertTrue("Ghost mode paused" in texts(d.window!!.decorView))
    }

    @Test fun everySwitchShowsItsSettingAndFlipsIt() {
        Preferences.isNoSeenEnabled = false
        Preferences.isCleanLinksEnabled = true
        // Each switch is flipped by tapping its parent row, and exactly one preference must change
        // per tap.
        val flipped = all(settings().window!!.decorView).filterIsInstance<Switch>().map { sw ->
            val before = Preferences.prefs!!.all
            val was = sw.isChecked
            (sw.parent as View).performClick()
            // The one setting the tap changed went from what the switch showed to the other value.
            val (key, now) = Preferences.prefs!!.all.entries.single { before[it.key] != it.value }
            // The key is the assertion message, so a failure names the setting involved.
            assertEquals(key, !was, now)
            assertEquals(key, now, sw.isChecked)
            key
        }
        // Eleven distinct keys means no two switches share a setting.
        assertEquals(11, flipped.toSet().size)
    }

    @Test fun commandIdsOpensTheEditor() {
        row(settings(), "Command ids").performClick()
        assertTrue("Re-learn on next launch" in texts(ShadowDialog.getLatestDialog().window!!.decorView))
    }

    @Test fun restartMessengerRelaunchesIt() {
        row(settings(), "Restart Messenger").performClick()
        assertEquals("com.facebook.orca.MainActivity", shadowOf(act).nextStartedActivity.component?.className)
        // Restarting launches MainActivity again and kills the current process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test fun clearCacheKeepsTheLoaderAndTellsTheSpaceFreed() {
        File(act.cacheDir, "lspatch").mkdirs()
        File(act.cacheDir, "lspatch/origin.apk").writeBytes(ByteArray(10))
        File(act.cacheDir, "images").mkdirs()
        // 3 shl 20 bytes is 3 MiB, and the toast reports it as 3 MB. Only the lspatch folder and
        // its file are left in the cache.
        File(act.cacheDir, "images/a.jpg").writeBytes(ByteArray(3 shl 20))
        row(settings(), "Clear Messenger cache").performClick()
        confirm()
        assertEquals("Cleared 3 MB", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("lspatch"), act.cacheDir.list()!!.toList())
        assertTrue(File(act.cacheDir, "lspatch/origin.apk").exists())
    }

    @Test fun resetLearnedDataDropsOnlyTheLayoutsAndRestarts() {
        val prefs = act.getSharedPreferences(Preferences.NAME, 0)
        // A layout key, a switch and a log entry are set up, and only the layout key may be
        // removed.
        prefs.edit().putString("logger_layouts_ab12", "0,1").commit()
        Preferences.isCleanLinksEnabled = true
        MessageLog.add("unsent", "hi", null)
        row(settings(), "Reset learned data").performClick()
        confirm()
        assertFalse(prefs.contains("logger_layouts_ab12"))
        assertTrue(Preferences.isCleanLinksEnabled)
        assertEquals(1, MessageLog.entries().size)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test fun debugConsoleShowsMessengersCallsLiveUntilClosed() {
        val d = settings()
        row(d, "Debug Console").performClick()
        // Opening the console closes the settings dialog.
        assertFalse(d.isShowing)
        Messenger.call("com.facebook.sdk.mca.MailboxSDKJNI", "dispatchVJO", null, 92, 123456789L, "payload")
        Messenger.call("com.facebook.mqtt.service.XplatNativeClientWrapper", "publish", XplatNativeClientWrapper(), "/t_st", "{}")
        // Lets the console's 500 ms refresh run, so the calls made above are shown.
        idle(500)
        val console = texts(act.window.decorView).joinToString("\n")
        for (line in listOf("dispatchVJO#92", "mqtt /t_st via XplatNativeClientWrapper.publish", "MQTT: "))
            assertTrue(line, line in console)
        // Close removes the panel from the decor view and turns capturing off.
        all(act.window.decorView).first { it is TextView && it.text.toString() == "Close" }.performClick()
        assertFalse(DebugLog.capturing)
        assertFalse("Close" in texts(act.window.decorView))
    }

    // The header: learning first, then a missing seen or typing signal, then the two switches.
    @Test fun headerAndTilesFollowTheModes() {
        val dash = SettingsDialog.newDash(act, null, false)
        fun status(seen: SettingsDialog.Mode, typing: SettingsDialog.Mode, reply: SettingsDialog.Mode): String {
            dash.update(Status("#1", seen, "#2", typing, reply))
            // The hero's last text is the status line.
            return texts(dash.hero.view).last()
        }
        assertEquals("Learning this Messenger update", status(MISSING, READY, LEARNING))
        assertEquals("Some signals not found", status(READY, MISSING, READY))
        // A MISSING reply is not a missing signal, so the status here is active.
        assertEquals("Ghost mode active", status(MANUAL, READY, MISSING))
        Preferences.isNoSeenEnabled = false
        assertEquals("Ghost mode active", status(READY, READY, READY))
        Preferences.isNoTypingEnabled = false
        assertEquals("Ghost mode paused", status(READY, READY, READY))

        // Example tiles: seen "#1" READY reads Learned and Ready, typing MANUAL reads Manual
        // twice, and the reply tile reads "—" and Learning.
        dash.update(Status("#1", READY, "#2", MANUAL, LEARNING))
        assertEquals(listOf("Seen", "Learned", "Ready", "Typing", "Manual", "Manual", "Reply", "—", "Learning"),
            listOf(dash.seen, dash.typing, dash.reply).flatMap { texts(it.view) })
        // A MISSING seen with the id "—" reads "—" and Not found.
        dash.update(Status("—", MISSING, "#2", READY, READY))
        assertEquals(listOf("Seen", "—", "Not found"), texts(dash.seen.view))
    }
}
