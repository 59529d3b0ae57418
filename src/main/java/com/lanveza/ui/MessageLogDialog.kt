/*
 * Lists the entries of MessageLog in a SettingsKit dialog under a fixed header, one card per entry
 * with its kind, its time, the old text and, for an edit, the new text. The cards are built once,
 * when the dialog content is filled in. The clear button empties MessageLog and replaces the cards
 * with the empty-state line in place, so the dialog stays open.
 */
package com.lanveza.ui

import android.content.Context
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DateFormat
import java.util.Date

import com.lanveza.core.MessageLog
import com.lanveza.global.Global
import com.alretra.shared.ui.SettingsKit

/** The logged unsent and edited messages, newest first. */
object MessageLogDialog {

    fun show(context: Context) {
        val header = TextView(context).apply {
            text = "Unsent & edited messages"
            textSize = 20f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setTextColor(SettingsKit.TEXT)
        }
        // SettingsKit.show fills the dialog through this lambda. Only the content container is
        // used here; the second parameter is ignored.
        SettingsKit.show(context, header) { content, _ ->
            val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            fun line(text: String, size: Float, color: Int) = SettingsKit.text(context, text, size, color)
            // This is a snapshot. Entries logged while the dialog is open appear only when it is
            // shown again.
            val entries = MessageLog.entries()
            // With no entries, only the empty line is added, and the loop below adds nothing.
            if (entries.isEmpty()) list.addView(line(Global.MESSAGE_LOG_FEATURE_EMPTY, 14f, SettingsKit.SECONDARY))
            for (e in entries) {
                val card = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(SettingsKit.dp(context, 14), SettingsKit.dp(context, 10), SettingsKit.dp(context, 14), SettingsKit.dp(context, 10))
                    background = SettingsKit.bg(context, SettingsKit.FIELD, 14)
                }
                // Every kind other than "edited" is labelled Unsent.
                val kind = if (e.kind == "edited") "Edited" else "Unsent"
                // The time field is taken as epoch milliseconds and formatted with the short date
                // and short time styles of the default locale.
                card.addView(line("$kind · ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(e.time))}", 12f, SettingsKit.SECONDARY))
                card.addView(line(e.oldText, 15f, SettingsKit.TEXT))
                // newText is null for an unsent message, so only an edit gets the arrow line with
                // its replacement text.
                if (e.newText != null) card.addView(line("→ ${e.newText}", 15f, SettingsKit.SECONDARY))
                list.addView(card, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = SettingsKit.dp(context, 8) })
            }
            content.addView(list)
            content.addView(SettingsKit.button(context, Global.MESSAGE_LOG_FEATURE_CLEAR, false) {
                MessageLog.clear()
                // The cards came from a snapshot and do not follow the log, so they are removed by
                // hand after clearing it.
                list.removeAllViews()
                list.addView(line(Global.MESSAGE_LOG_FEATURE_EMPTY, 14f, SettingsKit.SECONDARY))
            })
        }
    }
}
