/*
 * Draws one glyph, fixed at construction, as strokes and fills on a 24×24 unit grid scaled to the
 * smaller side of the view and centered along the other side. Both paints take the current tint
 * and stroke on every draw, so a new tint value shows the next time the view draws. Because the
 * canvas is scaled, stroke is in grid units and thickens with the view. Only the chevron mirrors
 * in right-to-left layouts.
 */
package com.alretra.shared.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * Tiny vector glyphs drawn on a 24×24 grid and scaled to fit the view.
 */
class GlyphView(
    context: Context,
    private val glyph: Glyph,
    var tint: Int,
    private val stroke: Float = 1.8f,
) : View(context) {
    /**
     * Round caps and joins soften the ends of the open polylines drawn by poly.
     */
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    override fun onDraw(c: Canvas) {
        // With a 48×30 view, s is 30 and u is 1.25, so the grid is 30 px square, shifted 9 px
        // right and 0 px down.
        val s = minOf(width, height)
        val u = s / 24f // work in a 24×24 grid
        c.save()
        c.translate((width - 24 * u) / 2f, (height - 24 * u) / 2f)
        c.scale(u, u)
        line.color = tint
        line.strokeWidth = stroke
        fill.color = tint
        // Flips about the grid's center after scaling, so the chevron points left in RTL.
        if (glyph == Glyph.CHEVRON && layoutDirection == LAYOUT_DIRECTION_RTL) {
            c.scale(-1f, 1f, 12f, 12f)
        }

        // Takes x,y pairs: the first pair starts the path and each later pair adds a line. The
        // path is stroked and never closed, so it expects an even count of at least two values.
        fun poly(vararg p: Float) {
            val path = Path()
            path.moveTo(p[0], p[1])
            var i = 2
            while (i < p.size) {
                path.lineTo(p[i], p[i + 1]); i += 2
            }
            c.drawPath(path, line)
        }

        when (glyph) {
            // An eye outline made of two mirrored curves, a pupil, and a diagonal slash across
            // both.
            Glyph.EYE_OFF -> {
                val eye = Path().apply {
                    moveTo(2f, 12f)
                    quadTo(12f, 3f, 22f, 12f)
                    quadTo(12f, 21f, 2f, 12f)
                }
                c.drawPath(eye, line)
                c.drawCircle(12f, 12f, 3f, line)
                poly(4f, 4f, 20f, 20f)
            }

            Glyph.TYPING -> {
                // a chat bubble holding three loading dots
                c.drawRoundRect(RectF(3f, 4f, 21f, 17f), 5f, 5f, line)
                poly(8f, 17f, 8f, 21f, 12f, 17f)
                for (x in floatArrayOf(8.5f, 12f, 15.5f)) c.drawCircle(x, 10.5f, 1.3f, fill)
            }

            Glyph.REPLY -> {
                poly(10f, 6f, 4f, 12f, 10f, 18f)
                val arc = Path().apply {
                    moveTo(4f, 12f)
                    lineTo(14f, 12f)
                    quadTo(20f, 12f, 20f, 18f)
                }
                c.drawPath(arc, line)
            }

            Glyph.STORY -> {
                c.drawCircle(12f, 12f, 9f, line)
                // The first point is repeated because poly never closes its path.
                poly(10.5f, 8.8f, 15.2f, 12f, 10.5f, 15.2f, 10.5f, 8.8f)
            }

            // The same outline as the badge's ghost, but stroked, with filled eyes in the tint.
            Glyph.GHOST -> {
                val g = Path().apply {
                    moveTo(5f, 21f); lineTo(5f, 10f)
                    arcTo(RectF(5f, 3f, 19f, 17f), 180f, 180f, false)
                    lineTo(19f, 21f); lineTo(16.3f, 18.5f); lineTo(12f, 21f); lineTo(7.7f, 18.5f)
                    close()
                }
                c.drawPath(g, line)
                c.drawCircle(9.5f, 10.5f, 1.3f, fill)
                c.drawCircle(14.5f, 10.5f, 1.3f, fill)
            }

            Glyph.DOWNLOAD -> {
                poly(12f, 4f, 12f, 15f)
                poly(7f, 10f, 12f, 15f, 17f, 10f)
                poly(4f, 20f, 20f, 20f)
            }

            Glyph.ACTIVE -> {
                c.drawCircle(12f, 12f, 9f, line)
                c.drawCircle(12f, 12f, 3f, fill)
            }

            Glyph.LINK -> {
                // two chain links
                c.save(); c.rotate(-45f, 12f, 12f)
                c.drawRoundRect(RectF(2f, 8.5f, 13f, 15.5f), 3.5f, 3.5f, line)
                c.drawRoundRect(RectF(11f, 8.5f, 22f, 15.5f), 3.5f, 3.5f, line)
                c.restore()
            }

            Glyph.LOG -> {
                c.drawRoundRect(RectF(4f, 3f, 20f, 21f), 3f, 3f, line)
                poly(8f, 8f, 16f, 8f); poly(8f, 12f, 16f, 12f); poly(8f, 16f, 13f, 16f)
            }

            Glyph.CODE -> {
                poly(8f, 7f, 3f, 12f, 8f, 17f)
                poly(16f, 7f, 21f, 12f, 16f, 17f)
                poly(14f, 5f, 10f, 19f)
            }

            Glyph.HASH -> {
                poly(9f, 4f, 7f, 20f); poly(17f, 4f, 15f, 20f)
                poly(4f, 9f, 20f, 9f); poly(3.5f, 15f, 19.5f, 15f)
            }

            Glyph.REFRESH, Glyph.RESET -> {
                // open ring with an arrowhead; RESET is the same arrow
                // drawn on the left (mirrored horizontally).
                if (glyph == Glyph.RESET) {
                    c.save()
                    c.scale(-1f, 1f, 12f, 12f)
                }
                val ring = Path().apply {
                    // The arc starts at 150° and sweeps 270° to 420°, that is 60°. It ends near
                    // (16, 18.9), where the arrowhead's corner at (16, 19) sits. The 90° gap lies
                    // across the bottom.
                    arcTo(RectF(4f, 4f, 20f, 20f), 150f, 270f, true)
                }
                c.drawPath(ring, line)
                poly(16f, 13.5f, 16f, 19f, 10.5f, 19f) // arrowhead at the gap
                // Restores only when RESET saved, keeping saves and restores paired with the outer
                // pair.
                if (glyph == Glyph.RESET) c.restore()
            }

            Glyph.TRASH -> {
                poly(4f, 6f, 20f, 6f)
                poly(9f, 6f, 9f, 3f, 15f, 3f, 15f, 6f)
                // Tapered can body, wider at the lid line than at the base.
                poly(6f, 6f, 7f, 21f, 17f, 21f, 18f, 6f)
                poly(10f, 10f, 10f, 17f); poly(14f, 10f, 14f, 17f)
            }

            Glyph.USERS -> {
                c.drawCircle(9f, 8f, 3.5f, line)
                // A front figure with a head and a shoulder curve, and a partial second figure
                // behind it on the right.
                val a = Path().apply { moveTo(3f, 20f); cubicTo(3f, 13f, 15f, 13f, 15f, 20f) }
                c.drawPath(a, line)
                c.drawCircle(17f, 9f, 3f, line)
                val b = Path().apply { moveTo(17f, 14f); cubicTo(19f, 14f, 21f, 16f, 21f, 20f) }
                c.drawPath(b, line)
            }

            Glyph.SHIELD -> {
                val sh = Path().apply {
                    moveTo(12f, 3f); lineTo(20f, 6f); lineTo(20f, 12f)
                    cubicTo(20f, 17f, 16f, 20f, 12f, 21f)
                    cubicTo(8f, 20f, 4f, 17f, 4f, 12f); lineTo(4f, 6f); close()
                }
                c.drawPath(sh, line)
                poly(8.5f, 12f, 11f, 14.5f, 15.5f, 9.5f)
            }

            Glyph.CONSOLE -> {
                c.drawRoundRect(RectF(3f, 4f, 21f, 20f), 3f, 3f, line)
                poly(7f, 9f, 10f, 12f, 7f, 15f)
                poly(12f, 16f, 17f, 16f)
            }

            Glyph.CHEVRON -> poly(9f, 5f, 16f, 12f, 9f, 19f)

            Glyph.SPARK -> {
                // Each curve has its control point at the center, so the filled shape is a
                // four-pointed star with concave sides.
                val sp = Path().apply {
                    moveTo(12f, 3f); quadTo(12f, 12f, 21f, 12f)
                    quadTo(12f, 12f, 12f, 21f); quadTo(12f, 12f, 3f, 12f)
                    quadTo(12f, 12f, 12f, 3f); close()
                }
                c.drawPath(sp, fill)
            }
        }
        // Undoes the centering translate, the grid scale and any RTL mirror.
        c.restore()
    }
}
