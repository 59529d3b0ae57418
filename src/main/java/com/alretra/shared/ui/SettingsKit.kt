package com.alretra.shared.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

/**
 * The shared dark settings kit. Views are built in code because the kit runs inside the host's
 * process, where the module's resources are not reachable.
 */
object SettingsKit {
    enum class Tone(val color: Int) { OK(0xFF4ADE80.toInt()), WARN(0xFFFBBF24.toInt()), INFO(0xFF7DB4FF.toInt()) }

    const val TEXT = -855051
    const val SECONDARY = -6644296
    const val FIELD = -15066064
    const val CARD = -15790048

    /** The title block with its status line. */
    class Hero(val view: View, private val status: TextView, private val animate: Boolean) {
        fun setStatus(text: String, tone: Tone, animating: Boolean) {
            status.text = text
            status.setTextColor(tone.color)
            pulse(status, animate && animating)
        }
    }

    /** An at-a-glance card: glyph, label, value and a status word in the tone's colour. */
    class Tile(val view: View, private val glyph: GlyphView, private val value: TextView, private val word: TextView) {
        fun update(value: String, word: String, tone: Tone, animating: Boolean) {
            this.value.text = value
            this.word.text = word
            this.word.setTextColor(tone.color)
            glyph.tint = tone.color
            glyph.invalidate()
            pulse(this.word, animating)
        }
    }

    fun dp(context: Context, v: Int): Int = (v * context.resources.displayMetrics.density + 0.5f).toInt()

    internal fun bg(context: Context, color: Int, radius: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(context, radius).toFloat()
    }

    internal fun text(context: Context, s: String, size: Float, color: Int, bold: Boolean = false) = TextView(context).apply {
        text = s
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    }

    private fun wide(context: Context, top: Int) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(context, top) }

    private fun box(context: Context, size: Int) = LinearLayout.LayoutParams(dp(context, size), dp(context, size))

    private fun column(context: Context, vararg views: View) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach { addView(it) }
    }

    private fun <V : View> V.pad(context: Context, h: Int, v: Int) = apply {
        setPadding(dp(context, h), dp(context, v), dp(context, h), dp(context, v))
    }

    // A view animation runs only while the view is drawn, so a closed dialog leaves nothing
    // running; a pulse already on is left alone, so the periodic refresh does not restart it.
    private fun pulse(v: View, on: Boolean) {
        if (!on) v.clearAnimation()
        else if (v.animation == null) v.startAnimation(AlphaAnimation(1f, 0.35f).apply {
            duration = 700
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        })
    }

    fun hero(context: Context, title: String, subtitle: String, animate: Boolean): Hero {
        val status = text(context, "", 14f, TEXT).apply { setPadding(0, dp(context, 6), 0, 0) }
        val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        row.addView(GhostBadge(context), box(context, 56).apply { marginEnd = dp(context, 12) })
        row.addView(column(context, text(context, title, 22f, TEXT, bold = true), text(context, subtitle, 13f, SECONDARY), status))
        return Hero(row, status, animate)
    }

    fun tile(context: Context, glyph: Glyph, label: String): Tile {
        val icon = GlyphView(context, glyph, SECONDARY)
        val value = text(context, "—", 15f, TEXT, bold = true)
        val word = text(context, "", 12f, SECONDARY)
        val card = column(context, text(context, label, 12f, SECONDARY).apply { setPadding(0, dp(context, 6), 0, 0) }, value, word)
        card.addView(icon, 0, box(context, 22))
        card.background = bg(context, FIELD, 16)
        return Tile(card.pad(context, 12, 12), icon, value, word)
    }

    fun tileRow(context: Context, parent: LinearLayout, tiles: List<Tile>) {
        val row = LinearLayout(context)
        tiles.forEachIndexed { i, t ->
            row.addView(t.view, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { if (i > 0) marginStart = dp(context, 8) })
        }
        parent.addView(row, wide(context, 0))
    }

    fun banner(context: Context, parent: LinearLayout, title: String, text: String, tone: Tone) {
        val box = column(context, text(context, title, 14f, tone.color, bold = true), text(context, text, 13f, SECONDARY))
        box.background = bg(context, FIELD, 16).apply { setStroke(dp(context, 1), tone.color) }
        parent.addView(box.pad(context, 14, 12), wide(context, 12))
    }

    fun section(context: Context, parent: LinearLayout, title: String): LinearLayout {
        parent.addView(text(context, title.uppercase(), 12f, SECONDARY, bold = true)
            .apply { setPadding(dp(context, 6), 0, 0, dp(context, 6)) }, wide(context, 18))
        val card = column(context).apply { background = bg(context, FIELD, 18) }
        parent.addView(card, wide(context, 0))
        return card
    }

    /** A row of glyph, title and description, with [end] at its end. */
    private fun row(context: Context, parent: LinearLayout, title: String, description: String, glyph: Glyph, end: View): View {
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(GlyphView(context, glyph, TEXT), box(context, 22).apply { marginEnd = dp(context, 14) })
            addView(column(context, text(context, title, 15f, TEXT), text(context, description, 12f, SECONDARY)),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(end)
        }.pad(context, 14, 12)
        parent.addView(row, wide(context, 0))
        return row
    }

    fun switchRow(context: Context, parent: LinearLayout, title: String, description: String,
                  checked: Boolean, glyph: Glyph, onChange: (Boolean) -> Unit) {
        val sw = Switch(context).apply {
            isChecked = checked
            setOnCheckedChangeListener { _, on -> onChange(on) }
        }
        // A tap anywhere on the row flips the switch.
        row(context, parent, title, description, glyph, sw).setOnClickListener { sw.toggle() }
    }

    fun actionRow(context: Context, parent: LinearLayout, title: String, description: String,
                  glyph: Glyph, onClick: () -> Unit) {
        val chevron = GlyphView(context, Glyph.CHEVRON, SECONDARY)
            .apply { layoutParams = box(context, 18) }
        row(context, parent, title, description, glyph, chevron).setOnClickListener { onClick() }
    }

    fun confirm(context: Context, title: String, message: String, onConfirm: () -> Unit) {
        AlertDialog.Builder(context).setTitle(title).setMessage(message).setNegativeButton("Cancel", null)
            .setPositiveButton("Confirm") { _, _ -> onConfirm() }.show()
    }

    fun button(context: Context, text: String, primary: Boolean, onClick: () -> Unit): View =
        text(context, text, 15f, if (primary) Color.WHITE else TEXT, bold = true).apply {
            gravity = Gravity.CENTER
            background = bg(context, if (primary) 0xFF5B5BF0.toInt() else FIELD, 14)
            setPadding(0, dp(context, 12), 0, dp(context, 12))
            layoutParams = wide(context, 10)
            setOnClickListener { onClick() }
        }

    /** Shows a dark dialog: [header] above a scrolling column that [build] fills. */
    fun show(context: Context, header: View, build: (LinearLayout, Dialog) -> Unit): Dialog {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val content = column(context)
        val root = column(context, header).pad(context, 20, 20)
        root.background = bg(context, CARD, 26)
        root.addView(ScrollView(context).apply { addView(content) }, wide(context, 8))
        build(content, dialog)
        dialog.setContentView(root)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return dialog
    }
}
