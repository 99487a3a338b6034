/*
 * Draws a white gyroscope icon: a rounded-rectangle phone tilted 25 degrees counterclockwise, with
 * two rotation arcs around it. Every size is a fraction of the bounds and is measured from the
 * bounds' centre. The Paint is stroke-only, and setAlpha and setColorFilter write into that shared
 * Paint.
 */
package com.solvitec.spacebeam

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** Smartphone with rotation arcs (vector white). */
class GyroIconDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        strokeCap = Paint.Cap.ROUND
        style = Paint.Style.STROKE
    }
    private val r = RectF()

    override fun draw(canvas: Canvas) {
        val w = bounds.width().toFloat(); val h = bounds.height().toFloat()
        val cx = bounds.left + w / 2f; val cy = bounds.top + h / 2f
        paint.strokeWidth = w * 0.06f
        // The phone itself, tilted
        canvas.save()
        // The rotation is undone by restore before the arcs, so the arcs stay upright.
        canvas.rotate(-25f, cx, cy)
        r.set(cx - w * 0.16f, cy - h * 0.28f, cx + w * 0.16f, cy + h * 0.28f)
        canvas.drawRoundRect(r, w * 0.05f, w * 0.05f, paint)
        canvas.restore()
        // Rotation arcs around it
        r.set(cx - w * 0.42f, cy - h * 0.42f, cx + w * 0.42f, cy + h * 0.42f)
        // Each arc sweeps 70 degrees: the first from -60 to 10, the second from 120 to 190.
        // Android angles run clockwise from three o'clock, so the arcs lie 180 degrees apart, at
        // upper right and lower left.
        canvas.drawArc(r, -60f, 70f, false, paint)
        canvas.drawArc(r, 120f, 70f, false, paint)
    }
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    override fun getIntrinsicWidth(): Int = 90
    override fun getIntrinsicHeight(): Int = 90
}
