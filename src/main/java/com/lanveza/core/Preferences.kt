package com.lanveza.core

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The module's settings, kept in Messenger's SharedPreferences file [NAME]. */
object Preferences {
    const val NAME = "LanveZa_Prefs"

    /** Null until [init]; reads then give each setting's default and writes are dropped. */
    @Volatile var prefs: SharedPreferences? = null; private set

    fun init(context: Context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }

    private class Flag(private val default: Boolean) : ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) =
            prefs?.getBoolean(property.name, default) ?: default

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
            prefs?.edit()?.putBoolean(property.name, value)?.apply()
        }
    }

    var isNoSeenEnabled by Flag(true)
    var isNoTypingEnabled by Flag(true)
    var isClearOnReplyEnabled by Flag(false)
    var isNoStorySeenEnabled by Flag(false)
    var isMessageLoggerEnabled by Flag(false)
    var isLoggerInlineEnabled by Flag(false)
    var isStoryAutoSwipeDisabled by Flag(false)
    var isStoryDownloadEnabled by Flag(false)
    var isCleanLinksEnabled by Flag(false)
    var isAppearOfflineEnabled by Flag(false)
    var isSpoofVersionEnabled by Flag(false)
}
