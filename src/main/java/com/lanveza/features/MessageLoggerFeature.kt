package com.lanveza.features

import android.util.Log
import com.lanveza.core.MessageLog
import com.lanveza.core.MsysRows
import com.lanveza.core.Preferences
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.util.Collections

/*
 * Unsent-message logger: reads each MSYS result set as Messenger builds it. A layout's id and text
 * columns are learned per signature, kept under logger_layouts_<signature> ("Reset learned data"
 * drops them). A text that vanishes is logged as unsent, one that changes as edited.
 */
object MessageLoggerFeature {
    private const val TAG = "LanveZa-Logger"
    private const val RESULT_SET = "com.facebook.msys.mci.ResultSet"
    const val LAYOUT = "logger_layouts_"
    // Marks a layout without message ids.
    private const val NONE = "-"
    private const val MAX = 5000

    // Last non-empty text per message id, and the ids logged as unsent; the oldest drop off.
    private val texts = lru<String>()
    private val gone = lru<Boolean>()

    private fun <V> lru(): MutableMap<String, V> = Collections.synchronizedMap(object : LinkedHashMap<String, V>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, V>) = size > MAX
    })

    fun init(lpparam: XC_LoadPackage.LoadPackageParam) {
        try {
            val cls = XposedHelpers.findClassIfExists(RESULT_SET, lpparam.classLoader)
            if (cls == null) {
                Log.e(TAG, "MSYS result set not found")
                return
            }
            val hook = object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    if (!Preferences.isMessageLoggerEnabled) return
                    // Whatever fails here stays here: Messenger gets its result set as built.
                    try { read(param.thisObject ?: return) } catch (t: Throwable) { Log.e(TAG, "read", t) }
                }
            }
            cls.declaredConstructors.forEach { XposedBridge.hookMethod(it, hook) }
        } catch (t: Throwable) {
            Log.e(TAG, "Error installing message logger", t)
        }
    }

    private fun read(rs: Any) {
        val (idCol, textCol) = layout(rs, MsysRows.types(rs)) ?: return
        for (row in 0 until MsysRows.rowCount(rs)) {
            val id = MsysRows.str(rs, row, idCol) ?: continue
            val text = MsysRows.str(rs, row, textCol)
            val before = texts[id]
            if (text.isNullOrEmpty()) {
                // Never seen with text (a photo, or unsent before we looked).
                if (before == null) continue
                // The row comes back on every reload; it is logged once.
                if (gone.put(id, true) == null) MessageLog.add("unsent", before, null)
                if (Preferences.isLoggerInlineEnabled) MsysRows.setStr(rs, row, textCol, before)
            } else {
                if (before != null && before != text) MessageLog.add("edited", before, text)
                texts[id] = text
            }
        }
    }

    /** The (id, text) columns of this layout, learned from its first rows; null if it holds no messages. */
    private fun layout(rs: Any, types: ByteArray): Pair<Int, Int>? {
        val prefs = Preferences.prefs ?: return null
        val key = LAYOUT + MsysRows.signature(types)
        val v = prefs.getString(key, null) ?: run {
            val rows = MsysRows.rowCount(rs)
            val strs = types.indices.filter { MsysRows.type(types, it) == MsysRows.T_STRING }
            fun any(c: Int, p: (String) -> Boolean) = (0 until rows).any { r -> MsysRows.str(rs, r, c)?.let(p) == true }
            // Message ids look like "mid.$cAAB…"; the text is the next string column that carries any.
            val id = strs.firstOrNull { c -> any(c) { it.startsWith("mid.") } }
            val text = strs.firstOrNull { c -> c != id && any(c) { it.isNotEmpty() } }
            // No rows, or no text in any, teach nothing yet.
            if (rows == 0 || id != null && text == null) return null
            (if (id == null) NONE else "$id,$text").also { prefs.edit().putString(key, it).apply() }
        }
        return if (v == NONE) null else v.split(',').let { it[0].toInt() to it[1].toInt() }
    }
}
