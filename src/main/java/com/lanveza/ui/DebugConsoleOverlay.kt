package com.lanveza.ui

import android.content.Context

// SKELETON: to be filled in
object DebugConsoleOverlay {
    fun show(context: Context): Unit = TODO()
}
