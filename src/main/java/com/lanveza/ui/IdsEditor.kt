/*
 * Shows a dialog where the user can override three command ids (seen, typing and reply) or ask for
 * them to be learned again. show reads the current manual values from IdLearner and passes them to
 * build, which creates the card of fields and buttons. build only validates input and calls back.
 * The callbacks created in show store the values or trigger a relearn, show a toast and then close
 * the dialog. An empty field becomes null, which means the value is filled automatically.
 */
package com.lanveza.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.lanveza.core.IdLearner
import com.alretra.shared.ui.SettingsKit

object IdsEditor {

    fun show(context: Context) {

        // The dialog is created before build runs so the callbacks can capture dlg and dismiss it.
        // It is not shown until the view has been attached.
        val dlg = AlertDialog.Builder(context).create()

        // A null manual value becomes an empty field. Saving that empty field sends null back to
        // setManual, so an automatic value stays automatic.
        val screen = build(
            context,
            IdLearner.manualSeen() ?: "",
            IdLearner.manualTyping() ?: "",
            IdLearner.manualSend() ?: "",
            onSave = { s, t, snd ->
                IdLearner.setManual(s, t, snd)
                Toast.makeText(context, "Saved. Restart Messenger to apply.",
                    Toast.LENGTH_SHORT).show()
                dlg.dismiss()
            },
            onRelearn = {
                IdLearner.relearn()
                Toast.makeText(context, "Will re-learn on next launch.",
                    Toast.LENGTH_SHORT).show()
                dlg.dismiss()
            },
            onCancel = { dlg.dismiss() }
        )

        dlg.setView(screen)

        // A transparent window background lets the rounded corners of the card show instead of the
        // default dialog frame.
        dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dlg.show()
    }

    private fun field(context: Context, hint: String, value: String): EditText {
        return EditText(context).apply {
            this.hint = hint
            setText(value)
            // This is single-line text input with suggestions turned off, so the keyboard does not
            // autocorrect ids such as /t_st.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setTextColor(SettingsKit.TEXT)
            setHintTextColor(SettingsKit.SECONDARY)
            textSize = 15f
            setPadding(
                SettingsKit.dp(context, 14), SettingsKit.dp(context, 12),
                SettingsKit.dp(context, 14), SettingsKit.dp(context, 12)
            )
            background = GradientDrawable().apply {
                setColor(SettingsKit.FIELD)
                cornerRadius = SettingsKit.dp(context, 14).toFloat()
            }
            // These layout params assume the field is placed in a vertical LinearLayout. The
            // topMargin adds space below the label above it.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = SettingsKit.dp(context, 8) }
        }
    }

    /**
     * build does not read or write IdLearner. The caller provides the values and decides what
     * Save, Re-learn and Cancel do.
     */
    fun build(
        context: Context,
        seen: String,
        typing: String,
        send: String,
        onSave: (String?, String?, String?) -> Unit,
        onRelearn: () -> Unit,
        onCancel: () -> Unit
    ): LinearLayout {

        // The three fields are passed to onSave in the order seen, typing, send.
        val sf = field(context, "ID or /channel (empty = auto)", seen)
        val tf = field(context, "ID or /channel (empty = auto)", typing)
        val rf = field(context, "ID or /channel (empty = auto)", send)

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                SettingsKit.dp(context, 20), SettingsKit.dp(context, 22),
                SettingsKit.dp(context, 20), SettingsKit.dp(context, 18)
            )
            background = GradientDrawable().apply {
                setColor(SettingsKit.CARD)
                cornerRadius = SettingsKit.dp(context, 26).toFloat()
            }
        }

        root.addView(TextView(context).apply {
            text = "Command ids"
            textSize = 22f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setTextColor(SettingsKit.TEXT)
        })
        root.addView(TextView(context).apply {
            text = "Filled in automatically. Enter a value only to override it. Restart Messenger to apply."
            textSize = 13f
            setTextColor(SettingsKit.SECONDARY)
            setPadding(
                0, SettingsKit.dp(context, 6),
                0, SettingsKit.dp(context, 6)
            )
        })

        fun label(text: String) = TextView(context).apply {
            this.text = text
            textSize = 14f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setTextColor(SettingsKit.TEXT)
            setPadding(
                SettingsKit.dp(context, 4), SettingsKit.dp(context, 10),
                0, 0
            )
        }

        // Each label is added just before its field. The field under "Reply" holds the send value.
        root.addView(label("Seen")); root.addView(sf)
        root.addView(label("Typing")); root.addView(tf)
        root.addView(label("Reply")); root.addView(rf)

        root.addView(SettingsKit.button(context, "Save", true) {
            // Nothing is saved unless all three values pass. For example, "92", "" and "/t_st" are
            // accepted, but "t_st" or "/" shows the hint toast and leaves the dialog open.
            val s = value(sf); val t = value(tf); val rv = value(rf)
            if (isValid(s) && isValid(t) && isValid(rv)) {
                onSave(s, t, rv)
            } else {
                Toast.makeText(context,
                    "Use a number like 92 or a channel like /t_st",
                    Toast.LENGTH_SHORT).show()
            }
        })
        // Re-learn ignores whatever was typed in the fields, so any unsaved edits are lost.
        root.addView(SettingsKit.button(context, "Re-learn on next launch", false,
            onRelearn))
        root.addView(SettingsKit.button(context, "Cancel", false, onCancel))

        return root
    }

    // Trimmed field text, or null when empty (auto)
    private fun value(e: EditText): String? {
        // Whitespace-only input becomes null, so it is treated the same as an empty field.
        val v = e.text.toString().trim()
        return v.ifEmpty { null }
    }

    // Empty, a number, or a "/channel" of 2..40 chars without spaces
    private fun isValid(v: String?): Boolean {
        // null means auto and is always accepted.
        if (v == null) return true
        // toIntOrNull accepts a leading sign and rejects values outside the Int range. For
        // example, "-5" passes, while "3000000000" falls through to the channel check and fails
        // there because it does not start with "/".
        if (v.toIntOrNull() != null) return true
        // The length includes the slash, so "/" alone (length 1) fails and "/ab" (length 3)
        // passes.
        return v.startsWith("/") && v.length in 2..40 && !v.contains(" ")
    }
}
