package com.lanveza.ui

import android.content.Context

// SKELETON: to be filled in
object MessageLogDialog {
    fun show(context: Context): Unit = TODO()
}
