/*
 * Draws a square mark sized from the view's width alone: a translucent radial glow filling the
 * bounds, a diagonal-gradient disc whose radius is 36% of the width, and a white ghost path
 * defined on a 24-unit grid and scaled onto the disc.
 */
package com.alretra.shared.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/**
 * The Alretra mark: a gradient circle with a radial glow and a white "ghost"
 * silhouette.
 */
class GhostBadge(context: Context) : View(context) {
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ghost = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val hole = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2A2680.toInt() }
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(c: Canvas) {
        // Height is never read, so a non-square view gets the badge laid out by width and may be
        // clipped or off-center vertically.
        val s = width.toFloat()
        val r = s * 0.36f
        val cx = s / 2f
        val cy = s / 2f

        glow.shader = RadialGradient(
            cx, cy, s / 2f, intArrayOf(0x558B8DFF, 0x008B8DFF), null, Shader.TileMode.CLAMP,
        )
        c.drawCircle(cx, cy, s / 2f, glow)

        bg.shader = LinearGradient(
            0f, 0f, s, s, 0xFF5B5BF0.toInt(), 0xFF1E1B4B.toInt(), Shader.TileMode.CLAMP,
        )
        c.drawCircle(cx, cy, r, bg)

        // The ghost is drawn on a 24-unit grid, and gs makes 24 units span 1.15r. A width of 100
        // gives r 36, gs 1.725 and a grid about 41 px wide; the 12 and 12.5 offsets center it and
        // lift it half a unit.
        val gs = (r * 1.15f) / 24f
        val gx = cx - 12f * gs
        val gy = cy - 12.5f * gs
        // save and restore keep the translate and scale from reaching anything drawn after the
        // badge.
        c.save()
        c.translate(gx, gy)
        c.scale(gs, gs)
        val p = Path().apply {
            moveTo(5f, 21f)
            lineTo(5f, 10f)
            arcTo(RectF(5f, 3f, 19f, 17f), 180f, 180f, false)
            lineTo(19f, 21f)
            lineTo(16.3f, 18.5f)
            lineTo(12f, 21f)
            lineTo(7.7f, 18.5f)
            close()
        }
        c.drawPath(p, ghost)
        c.drawCircle(9.3f, 10.5f, 1.5f, hole)
        c.drawCircle(14.7f, 10.5f, 1.5f, hole)
        c.restore()
    }
}
