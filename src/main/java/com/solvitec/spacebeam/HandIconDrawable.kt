/*
 * Draws a white raised-hand icon: a filled rounded palm, four finger strokes rising from inside
 * it, and a slanted thumb. Every coordinate is a fraction of the bounds. The Paint switches from
 * fill to stroke after the palm, so alpha and colour filter apply to all parts.
 */
package com.solvitec.spacebeam

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** Hand (vector white). */
class HandIconDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        strokeCap = Paint.Cap.ROUND
    }
    private val palm = RectF()
    override fun draw(canvas: Canvas) {
        val w = bounds.width().toFloat(); val h = bounds.height().toFloat()
        val l = bounds.left.toFloat(); val t = bounds.top.toFloat()
        paint.style = Paint.Style.FILL
        // The palm spans 0.30 to 0.74 of the width and 0.50 to 0.92 of the height.
        palm.set(l + w * 0.30f, t + h * 0.50f, l + w * 0.74f, t + h * 0.92f)
        canvas.drawRoundRect(palm, w * 0.12f, w * 0.12f, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = w * 0.095f
        // Fingers start at 0.58, inside the palm, so the round caps blend into it. The tips end at
        // fy, and 0.10 makes the second finger the longest.
        val fx = floatArrayOf(0.355f, 0.465f, 0.575f, 0.685f)
        val fy = floatArrayOf(0.200f, 0.100f, 0.140f, 0.260f)
        for (i in fx.indices) canvas.drawLine(l + w * fx[i], t + h * 0.58f, l + w * fx[i], t + h * fy[i], paint)
        // The thumb runs up and out to the left from the palm's lower part.
        canvas.drawLine(l + w * 0.36f, t + h * 0.74f, l + w * 0.14f, t + h * 0.50f, paint)
    }
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    override fun getIntrinsicWidth(): Int = 90
    override fun getIntrinsicHeight(): Int = 90
}
