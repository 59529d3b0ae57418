package com.alretra.shared

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import java.lang.reflect.Modifier
import java.util.IdentityHashMap

/**
 * Reflection-driven media resolver + downloader. Walks a host object graph
 * looking for CDN media URLs, picks the best candidate (video over image,
 * higher-scoring image otherwise) and hands it to DownloadManager.
 *
 * Defensive measures:
 *   - hard depth cap (5 levels)
 *   - per-collection cap (20 items)
 *   - visited-set keyed by identity (handles loops + duplicates)
 *   - skip primitives & android/java/kotlin framework types
 */
object MediaSaver {

    /**
     * Resolve the best media URL among [roots] and enqueue it with
     * DownloadManager. Saves into "Downloads/$folder". Returns true if a
     * download was started (it is asynchronous).
     */
    fun save(ctx: Context, folder: String, label: String, vararg roots: Any?): Boolean {
        // Each root is walked with its own visited set, so distinct() drops URLs found under
        // several roots.
        val raw = roots.flatMap { collectUrls(it) }.distinct()
        val videos = raw.filter { isVideo(it) }
        // Any video wins, and the longest one is picked. Images are used only when there is no
        // video. With no candidate, nothing is enqueued.
        val url = (videos.maxByOrNull { it.length }
            ?: raw.filter { !isVideo(it) }.maxByOrNull { imageScore(it) })
            ?: return false

        // This is true exactly when url came from videos, so the extension matches the chosen URL.
        val isVideo = videos.firstOrNull() != null
        val ext = if (isVideo) "mp4" else "jpg"
        // The timestamp keeps repeated saves of the same label from sharing a file name.
        val name = "${folder}/${label.lowercase()}_${System.currentTimeMillis()}.$ext"
        val req = DownloadManager.Request(Uri.parse(url))
            .setTitle(label)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
        (ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
        // This reports the enqueue, not completion.
        Toast.makeText(ctx, "Saving to Downloads/$folder", Toast.LENGTH_SHORT).show()
        return true
    }

    /**
     * These are plain substring checks, so "video" anywhere in the URL, including the query,
     * counts.
     */
    fun isVideo(u: String): Boolean =
        u.contains(".mp4") || u.contains("/v/t42.") || u.contains("video")

    /**
     * Longer URLs score higher. Example: a 200-char URL containing "p320x320" scores -800, below
     * any URL of ordinary length without a size token.
     */
    fun imageScore(u: String): Int {
        var s = u.length
        if (u.contains(Regex("[sp]\\d{2,3}x\\d{2,3}"))) s -= 1000
        if (u.contains("stp=c")) s -= 500
        return s
    }

    /** Walk [root] and collect every CDN media-looking URL string. */
    fun collectUrls(root: Any?): List<String> {
        val out = LinkedHashSet<String>()
        walk(IdentityHashMap(), out, root, 0)
        return out.toList()
    }

    private fun walk(seen: IdentityHashMap<Any, Boolean>, out: LinkedHashSet<String>,
                     o: Any?, depth: Int) {
        // The root is depth 0, so values up to five references away are still inspected.
        if (o == null || depth > 5) return
        // A non-null previous value means this exact instance was already seen. That ends cycles
        // while still visiting equal but distinct objects.
        if (seen.put(o, true) != null) return
        when (o) {
            is String -> if (o.startsWith("https://") && (o.contains("fbcdn") || o.contains("fbsbx"))) {
                out.add(o)
            }
            is Number, is Boolean, is Char, is Enum<*> -> return
            is Iterable<*> -> o.take(20).forEach { walk(seen, out, it, depth + 1) }
            is Map<*, *> -> o.values.take(20).forEach { walk(seen, out, it, depth + 1) }
            is Array<*> -> o.take(20).forEach { walk(seen, out, it, depth + 1) }
            is Uri -> walk(seen, out, o.toString(), depth)
            else -> {
                val cls = o.javaClass
                val n = cls.name
                // Framework types are matched by class-name prefix and never reflected into.
                if (n.startsWith("android.") || n.startsWith("java.") || n.startsWith("kotlin.")) return
                var c: Class<*>? = cls
                // declaredFields omits inherited fields, so each superclass is visited up to Any.
                while (c != null && c != Any::class.java) {
                    c.declaredFields.forEach { f ->
                        if (Modifier.isStatic(f.modifiers)) return@forEach
                        if (f.type.isPrimitive) return@forEach
                        try {
                            // Any field that cannot be made accessible or read is skipped
                            // silently.
                            f.isAccessible = true
                            walk(seen, out, f.get(o), depth + 1)
                        } catch (_: Throwable) {}
                    }
                    c = c.superclass
                }
            }
        }
    }
}
