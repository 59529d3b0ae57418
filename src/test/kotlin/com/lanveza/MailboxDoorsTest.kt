/*
 * Checks that the MailboxMessagingJNI door is hooked only after Messenger loads the
 * mailboxmessaging library. Once hooked, it drops seen 92 and passes type 5.
 */
package com.lanveza

import com.facebook.messaging.mca.MailboxMessagingJNI
import de.robv.android.xposed.XposedBridge
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Its own class: the first chat call would also start the pass that hooks the other doors.
@RunWith(RobolectricTestRunner::class)
class MailboxDoorsTest {
    @Test fun theOtherDoorIsHookedOnceItsLibraryLoads() {
        Messenger.start()
        val other = MailboxMessagingJNI::class.java.getDeclaredMethod("dispatchVJO", Int::class.java, Long::class.java, Any::class.java)
        assertFalse(other in XposedBridge.hookedMethods())
        Messenger.call("com.facebook.soloader.SoLoader", "loadLibrary", null, "mailboxmessaging")
        // The hook arrives off the calling thread, so the test polls every 50 ms for up to five
        // seconds before using the door.
        val until = System.currentTimeMillis() + 5000
        while (other !in XposedBridge.hookedMethods() && System.currentTimeMillis() < until) Thread.sleep(50)
        for (type in listOf(92, 5)) Messenger.call(MailboxMessagingJNI::class.java.name, "dispatchVJO", null, type, 1_000_001L, "p")
        assertEquals(listOf("Messaging#5:1000001"), MailboxMessagingJNI.RAN)
    }
}
