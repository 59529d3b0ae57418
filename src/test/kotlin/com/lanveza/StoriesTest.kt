package com.lanveza

import android.app.DownloadManager
import android.widget.FrameLayout
import android.widget.TextView
import com.alretra.shared.MediaSaver
import com.facebook.messaging.montage.markread.LegacyMarkReadHandler
import com.facebook.messaging.montage.markread.MontageMarkReadHandler
import com.facebook.messaging.montage.markread.MsysMarkReadHandler
import com.facebook.messaging.montage.model.MontageCard
import com.facebook.messaging.montage.viewer.MontageViewerFragment
import com.facebook.messaging.montage.viewer.progressindicator.MontageProgressIndicatorView
import com.lanveza.core.Preferences
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StoriesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val cdn = "https://scontent.xx.fbcdn.net/v/t51.2885-15/"
    private val video = "https://video.xx.fbcdn.net/v/t42.1790-2/story.mp4"
    /**
     * Reads requests by id from 0 up to requestCount, so it expects the shadow's ids to start at 0
     * with no gaps; the list holds every request queued so far in the current test.
     */
    private fun downloads() = shadowOf(app.getSystemService(DownloadManager::class.java))
        .let { dm -> (0 until dm.requestCount).map { shadowOf(dm.getRequest(it.toLong())) } }

    @Test fun disableStorySeenSkipsEveryMarkReadHandler() {
        Messenger.start()
        val card = MontageCard(listOf(cdn + "a.jpg"), null)
        for (on in listOf(true, false)) {
            Preferences.isNoStorySeenEnabled = on
            // RAN is a static list shared by both handlers, so it is cleared before each round.
            MontageMarkReadHandler.RAN.clear()
            for (h in listOf(MsysMarkReadHandler(), LegacyMarkReadHandler())) Messenger.call(h.javaClass.name, "markRead", h, card, true)
            assertEquals(if (on) emptyList() else listOf("MsysMarkReadHandler", "LegacyMarkReadHandler"), MontageMarkReadHandler.RAN)
        }
    }

    @Test fun stopAutoSwipeDetachesTheAdvanceListener() {
        Messenger.start()
        for (on in listOf(false, true)) {
            Preferences.isStoryAutoSwipeDisabled = on
            // A new bar each round, so each starts with the advance listener its constructor
            // attaches.
            val bar = MontageProgressIndicatorView(app)
            Messenger.call(bar.javaClass.name, "start", bar)
            // getListeners can give null once no listener is left, hence orEmpty; with the option
            // on, the listener must be gone after start, and with it off it must remain.
            assertEquals(!on, bar.advance in bar.animator.listeners.orEmpty())
        }
    }

    @Test fun downloadButtonSavesTheStoryVideo() {
        Messenger.start()
        val fragment = MontageViewerFragment(MontageCard(listOf(cdn + "a.jpg"), video))
        val view = FrameLayout(app)
        fun created(f: MontageViewerFragment, v: FrameLayout) = Messenger.call(f.javaClass.name, "onViewCreated", f, v, null)
        created(fragment, view)
        // Relies on the download option being off by default, when onViewCreated adds no button.
        assertEquals(0, view.childCount)
        Preferences.isStoryDownloadEnabled = true
        // Two more calls on the same view, yet only one button is expected, so a repeated
        // onViewCreated must not stack buttons.
        repeat(2) { created(fragment, view) }
        assertEquals(listOf("\u2B07"), (0 until view.childCount).map { (view.getChildAt(it) as TextView).text.toString() })
        view.getChildAt(0).performClick()
        val req = downloads().single()
        assertEquals(video, req.uri.toString())
        assertTrue(req.destination.path, req.destination.path!!.matches(Regex(".*/Download/LanveZa/story_\\d+\\.mp4")))

        val empty = FrameLayout(app)
        // With no card loaded the button is still added, but its click only shows the toast.
        created(MontageViewerFragment(null), empty)
        empty.getChildAt(0).performClick()
        assertEquals("No story to download", ShadowToast.getTextOfLatestToast())
        // Still 1, because the click in the empty viewer queued nothing beyond the first download.
        assertEquals(1, downloads().size)
    }

    @Test fun mediaSaverPicksTheFullImageAndWalksWithinItsLimits() {
        // Without a video the full-size image wins over a longer thumbnail (size token) and crop (stp=c).
        val full = cdn + "full.jpg"
        val card = MontageCard(listOf(cdn + "s320x320/thumbnail_of_the_same_story.jpg", "$full?stp=c0.5x0.5f", full), null)
        assertTrue(MediaSaver.save(app, "LanveZa", "Story", card))
        assertEquals(full, downloads().single().uri.toString())
        assertFalse(MediaSaver.save(app, "LanveZa", "Story", MontageCard(emptyList(), null)))

        // Depth 5 is the last level walked, 20 items per collection, each object once.
        fun nest(o: Any, n: Int): Any = if (n == 0) o else nest(listOf(o), n - 1)
        // nest(full, 5) is the string inside five lists, the deepest that still yields it.
        assertEquals(listOf(full), MediaSaver.collectUrls(nest(full, 5)))
        assertEquals(emptyList<String>(), MediaSaver.collectUrls(nest(full, 6)))
        val many = List(21) { "$cdn$it.jpg" }
        assertEquals(many.take(20), MediaSaver.collectUrls(many))
        // The list contains itself, so the walk must stop after one visit and give full a single
        // time.
        val loop = arrayListOf<Any>(full).apply { add(this) }
        assertEquals(listOf(full), MediaSaver.collectUrls(loop))
    }
}
