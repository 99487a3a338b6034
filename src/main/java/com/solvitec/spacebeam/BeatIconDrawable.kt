/*
 * Draws a white two-note icon: two tilted oval note heads, a stem beside each, and a thick beam
 * joining the stem tops. Every coordinate is a fraction of the bounds, so it scales to any size.
 * One Paint is switched between fill for the heads and stroke for the stems and beam, so alpha and
 * colour filter set on it reach every part.
 */
package com.solvitec.spacebeam

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** Two notes on beams (vector white). */
class BeatIconDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        strokeCap = Paint.Cap.ROUND
    }
    private val oval = RectF()
    override fun draw(canvas: Canvas) {
        val w = bounds.width().toFloat(); val h = bounds.height().toFloat()
        val l = bounds.left.toFloat(); val t = bounds.top.toFloat()
        paint.style = Paint.Style.FILL
        // Each head is an oval 0.24 of the width by 0.16 of the height, centred at cx and 0.74 of
        // the height. Rotating about that centre tilts it 20 degrees counterclockwise, and restore
        // undoes the rotation before the next head.
        for (cx in floatArrayOf(0.30f, 0.66f)) {
            canvas.save()
            canvas.rotate(-20f, l + w * cx, t + h * 0.74f)
            oval.set(l + w * (cx - 0.12f), t + h * 0.66f, l + w * (cx + 0.12f), t + h * 0.82f)
            canvas.drawOval(oval, paint); canvas.restore()
        }
        // The stroke width follows the width: 0.06 × 90 gives 5.4 px at the intrinsic size.
        paint.style = Paint.Style.STROKE; paint.strokeWidth = w * 0.06f
        val x1 = l + w * 0.40f; val x2 = l + w * 0.76f
        canvas.drawLine(x1, t + h * 0.72f, x1, t + h * 0.22f, paint)
        canvas.drawLine(x2, t + h * 0.72f, x2, t + h * 0.16f, paint)
        // The beam is drawn last and thicker. Its ends sit 0.02 of the height below each stem top,
        // so it overlaps both stems.
        paint.strokeWidth = w * 0.11f
        canvas.drawLine(x1, t + h * 0.24f, x2, t + h * 0.18f, paint)
    }
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    override fun getIntrinsicWidth(): Int = 90
    override fun getIntrinsicHeight(): Int = 90
}
