/*
 * Draws a white face icon: a stroked oval outline, a short mouth line and two filled eye dots.
 * Every coordinate is a fraction of the bounds. The single Paint switches from stroke to fill
 * partway through, so alpha and colour filter set on it apply to both.
 */
package com.solvitec.spacebeam

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** Face outline (vector white). */
class FaceIconDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        strokeCap = Paint.Cap.ROUND
    }
    private val oval = RectF()
    override fun draw(canvas: Canvas) {
        val w = bounds.width().toFloat(); val h = bounds.height().toFloat()
        val l = bounds.left.toFloat(); val t = bounds.top.toFloat()
        // The oval spans 0.56 of the width and 0.76 of the height. The mouth below it reuses the
        // same stroke.
        paint.style = Paint.Style.STROKE; paint.strokeWidth = w * 0.06f
        oval.set(l + w * 0.22f, t + h * 0.12f, l + w * 0.78f, t + h * 0.88f)
        canvas.drawOval(oval, paint)
        canvas.drawLine(l + w * 0.40f, t + h * 0.66f, l + w * 0.60f, t + h * 0.66f, paint)
        paint.style = Paint.Style.FILL
        // The eyes sit at 0.40 and 0.60 of the width, the same x values as the mouth's ends. Their
        // radius is 0.05 of the width, 4.5 px at 90.
        canvas.drawCircle(l + w * 0.40f, t + h * 0.42f, w * 0.05f, paint)
        canvas.drawCircle(l + w * 0.60f, t + h * 0.42f, w * 0.05f, paint)
    }
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    override fun getIntrinsicWidth(): Int = 90
    override fun getIntrinsicHeight(): Int = 90
}
