package com.solvitec.spacebeam

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup

/**
 * Transparent overlay drawing the cameras' raw tracking (hand skeleton, face contours) mapped over
 * the full view, only while a tracker is on and has parameters mapped. A floating panel of bars for
 * each mapped hand/face/gyro value is placed in a spot clear of the HUD elements.
 */
class TrackingOverlayView(
    context: Context,
    private val activity: MainActivity,
    private val hand: HandTracker,
    private val face: FaceTracker,
    private val sensors: SensorHelper,
) : View(context) {

    private val bonePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(70, 255, 255, 255)
        strokeWidth = 4f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val jointPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(90, 255, 255, 255)
        style = Paint.Style.FILL
    }

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 6f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    private val barBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(110, 0, 0, 0) }
    private val barFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(200, 255, 255, 255)
        textSize = 30f
        typeface = Typeface.DEFAULT_BOLD
    }

    // 21 hand landmarks, x/y each.
    private val pts = FloatArray(42)
    private val barRect = RectF()

    // Face contours drawn as ONE stroked path (no fill).
    private val facePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(90, 255, 255, 255)
        strokeWidth = 3f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val facePath = Path()

    // Per-tracker "is any parameter mapped?" flags, rebuilt once per frame in onDraw.
    private val sensorColors = intArrayOf(
        Color.rgb(240, 240, 240), Color.rgb(255, 230, 150), Color.rgb(150, 255, 230),
        Color.rgb(255, 150, 150), Color.rgb(150, 255, 150), Color.rgb(150, 150, 255),
    )
    private val sensorMapped = BooleanArray(6)
    private val handMapped = BooleanArray(HandTracker.CHANNELS)
    private val faceMapped = BooleanArray(FaceTracker.CHANNELS)
    // HUD / menu elements to keep the panel off: their rects in THIS view's coords.
    private val hudRects = ArrayList<RectF>()
    private val rectPool = ArrayList<RectF>()
    private val loc = IntArray(2)
    private val myLoc = IntArray(2)

    // The size and time the cached panel spot was computed for.
    private var spotW = -1f
    private var spotH = -1f
    private var spotTime = 0L

    // Whether a REFRESH is already queued (guards against stacking one per frame), and the body of it.
    private var refreshScheduled = false
    /**
     * The flag is cleared before invalidate, so the next onDraw can post the following refresh.
     */
    private val refresh = Runnable { refreshScheduled = false; invalidate() }

    init {
        isClickable = false
        isFocusable = false
    }

    /** Draws one bar per mapped value of [tracker], dimmer while it isn't visible; returns the next row's top. */
    private fun drawBars(left: Float, top: Float, barW: Float, barH: Float, canvas: Canvas, rowH: Float, tracker: Tracker, mapped: BooleanArray, colors: IntArray): Float {
        var bt = top
        // Bars stay drawn while the tracker has lost its target, but are dimmed to alpha 90.
        val a = if (tracker.visible) 200 else 90
        for (i in mapped.indices) {
            if (!mapped[i]) continue
            barRect.set(left, bt, left + barW, bt + barH)
            canvas.drawRoundRect(barRect, 6f, 6f, barBgPaint)
            barFillPaint.color = colors[i]; barFillPaint.alpha = a
            // The fill width is values[i] times the full bar width, drawn over the background bar.
            barRect.set(left, bt, left + tracker.values[i] * barW, bt + barH)
            canvas.drawRoundRect(barRect, 6f, 6f, barFillPaint)
            bt += rowH
        }
        return bt
    }

    override fun onDraw(canvas: Canvas) {
        // Returning here posts no refresh, so the 50 ms repaint loop ends once every tracker is
        // off.
        if (!hand.enabled && !face.enabled && !sensors.enabled) return // nothing to draw — no panel at all
        // Repaint every 50 ms while the sensors are on.
        if (sensors.enabled && !refreshScheduled) {
            refreshScheduled = true
            postDelayed(refresh, 50L)
        }
        // Which values any control maps, per tracker.
        handMapped.fill(false); faceMapped.fill(false); sensorMapped.fill(false)
        for (c in activity.controls) {
            // Any sensor amount other than 500 counts as mapped. For hand and face values, any
            // non-zero amount counts as mapped.
            for (s in 0 until 6) if (c.sensorAmount(s) != 500) sensorMapped[s] = true
            for (i in 0 until HandTracker.CHANNELS) if (c.handAmount[i] != 0) handMapped[i] = true
            for (i in 0 until FaceTracker.CHANNELS) if (c.faceAmount[i] != 0) faceMapped[i] = true
        }
        val handActive = hand.enabled && handMapped.any { it }
        val faceActive = face.enabled && faceMapped.any { it }
        val gyroActive = sensors.enabled && sensorMapped.any { it }

        // Raw tracking drawn only when something is mapped and the tracker currently sees it.
        if (handActive && hand.visible) drawHand(canvas)
        if (faceActive && face.visible) drawFace(canvas)

        val lines = mutableListOf<String>()
        if (hand.enabled && !handActive) lines += "HAND ON  ·  nothing mapped (parameter menu → HAND)"
        if (face.enabled && !faceActive) lines += "FACE ON  ·  nothing mapped (parameter menu → FACE)"
        if (sensors.enabled && !gyroActive) lines += "GYRO ON  ·  nothing mapped (parameter menu → GYRO)"
        // Panel height: 22 per bar row, 40 per text line, 10 between bar groups.
        val handRows = if (handActive) handMapped.count { it } else 0
        val faceRows = if (faceActive) faceMapped.count { it } else 0
        val gyroRows = if (gyroActive) sensorMapped.count { it } else 0
        val groups = listOf(handRows, faceRows, gyroRows).count { it > 0 }
        // Example: 2 hand rows, 1 gyro row and 1 text line give 3·22 + 40 + 10 = 116.
        var panelH = (handRows + faceRows + gyroRows) * 22f + lines.size * 40f
        if (groups > 1) panelH += (groups - 1) * 10f
        // The panel is at least as wide as a bar (260), and wider when a hint line is longer.
        val anchorW = maxOf(260f, lines.maxOfOrNull { textPaint.measureText(it) } ?: 0f)
        val panel = freeSpotFor(anchorW, panelH)
        val panelX = panel.left
        var py = panel.top
        val barW = 260f
        if (handActive) {
            py = drawBars(panelX, py, barW, 12f, canvas, 22f, hand, handMapped, handColors)
            py += 10f
        }
        if (faceActive) {
            py = drawBars(panelX, py, barW, 12f, canvas, 22f, face, faceMapped, faceColors)
            py += 10f
        }
        if (gyroActive) {
            // Gyro bars grow from the middle, left for negative, right for positive.
            val midX = panelX + barW / 2f
            for (i in 0 until 6) {
                if (!sensorMapped[i]) continue
                barRect.set(panelX, py, panelX + barW, py + 12f); canvas.drawRoundRect(barRect, 6f, 6f, barBgPaint)
                // Example: pos = −0.5 gives endX = midX − 65. The fill then spans midX − 65 to
                // midX. minOf and maxOf keep the rect ordered for either sign.
                val pos = sensors.relative(i).coerceIn(-1f, 1f); val endX = midX + pos * barW / 2f
                // The color is set first, and alpha is set after it because assigning color also
                // resets alpha.
                barFillPaint.color = sensorColors[i]; barFillPaint.alpha = 200
                barRect.set(minOf(midX, endX), py, maxOf(midX, endX), py + 12f); canvas.drawRoundRect(barRect, 6f, 6f, barFillPaint)
                py += 22f
            }
            py += 10f
        }
        textPaint.alpha = 110
        // Text is drawn from its baseline. Offsetting by 0.8·textSize (24 px) puts the glyphs
        // inside the 40 px row.
        for (s in lines) { canvas.drawText(s, panelX, py + textPaint.textSize * 0.8f, textPaint); py += 40f }
    }

    /**
     * The initializers run in the constructor, before any onDraw. Indices 0–5 match handMapped.
     */
    private val handColors = intArrayOf(
        Color.rgb(0, 220, 255),
        Color.rgb(255, 80, 200),
        Color.rgb(255, 210, 0),
        Color.rgb(90, 255, 120),
        Color.rgb(255, 140, 0),
        Color.rgb(170, 120, 255),
    )
    private val faceColors = intArrayOf(
        Color.rgb(255, 190, 110),
        Color.rgb(130, 180, 255),
        Color.rgb(255, 110, 120),
    )

    private val spotRect = RectF()

    /** Collects the rects of visible HUD elements under [v]: background-less groups are traversed,
     *  anything else is one obstacle box. */
    private fun collectHudRects(v: View) {
        // Skipping this view keeps the overlay from blocking its own panel. Near-invisible (alpha
        // below 0.05) or zero-sized views do not count as obstacles.
        if (v === this || v.visibility != VISIBLE || v.alpha < 0.05f || v.width == 0 || v.height == 0) return
        // Full-screen wrappers (fills ≥ 90% on both axes) are traversed but not recorded.
        if (v.width >= width * 0.9f && v.height >= height * 0.9f) {
            if (v is ViewGroup && v.background == null) for (i in 0 until v.childCount) collectHudRects(v.getChildAt(i))
            return
        }
        // A container with a background (a panel) stays a SINGLE obstacle box — don't subdivide it
        // into its child rows.
        if (v is ViewGroup && v.background == null) {
            for (i in 0 until v.childCount) collectHudRects(v.getChildAt(i))
            return
        }
        v.getLocationInWindow(loc)
        // Rects are reused by index from rectPool. The pool only grows when more obstacles appear
        // than in any earlier scan, so steady frames allocate nothing.
        val r = if (hudRects.size < rectPool.size) rectPool[hudRects.size] else RectF().also { rectPool.add(it) }
        val lx = (loc[0] - myLoc[0]).toFloat(); val ty = (loc[1] - myLoc[1]).toFloat()
        r.set(lx, ty, lx + v.width, ty + v.height)
        hudRects.add(r)
    }

    /** Finds a spot for a panel of the given size clear of the HUD rects. */
    private fun freeSpotFor(w: Float, h: Float): RectF {
        // CACHED: at most one rebuild per 400 ms while the size stays the same.
        val now = SystemClock.uptimeMillis()
        // The cache is keyed on exact size and age. While both hold, the same spotRect instance is
        // returned without rescanning, so HUD elements that move show up at most 400 ms later.
        if (w == spotW && h == spotH && now - spotTime < 400) return spotRect
        // Size and time are stored before the search, so the fallback at the bottom is also
        // cached.
        spotW = w; spotH = h; spotTime = now

        // Rebuild the obstacle list (pooled rects), so the scan runs over plain rectangles.
        hudRects.clear()
        // The HUD rects are stored relative to this view's own window position, so they line up
        // with what is drawn on this canvas.
        getLocationInWindow(myLoc)
        (parent as? ViewGroup)?.let { pg -> for (i in 0 until pg.childCount) collectHudRects(pg.getChildAt(i)) }
        val margin = 16f

        val W = width.toFloat(); val H = height.toFloat()

        val left = (W - w) / 2f; val bottom = H - h - 24f; val mid = w / 2f
        // Fixed candidates: top and bottom, centered and on the quarter columns.
        val cand = floatArrayOf(left, 24f, left, bottom, W * 0.25f - mid, 24f, W * 0.75f - mid, 24f, W * 0.25f - mid, bottom, W * 0.75f - mid, bottom)
        var iCand = 0
        while (iCand < cand.size) {
            val cx = cand[iCand]; val cy = cand[iCand + 1]
            if (isFree(margin, w, h, cx, cy)) { spotRect.set(cx, cy, cx + w, cy + h); return spotRect }
            iCand += 2
        }
        // No fixed spot is free — slide the box DOWN a few fixed columns, first fully-free wins.
        val cols = floatArrayOf(left, W * 0.25f - mid, W * 0.75f - mid)
        for (cx in cols) {
            var cy = 24f
            // The slide stops before the box would pass the 24 px bottom inset. isFree still
            // applies the 16 px margin.
            while (cy + h < H - 24f) {
                if (isFree(margin, w, h, cx, cy)) { spotRect.set(cx, cy, cx + w, cy + h); return spotRect }
                cy += 24f
            }
        }
        // Nothing fits fully clear — anchor top-center.
        spotRect.set(left, 24f, left + w, 24f + h)
        return spotRect
    }

    // Whether the box at (cx, cy) keeps [margin] clear of the view's edges and of every HUD rect.
    private fun isFree(margin: Float, w: Float, h: Float, cx: Float, cy: Float): Boolean {
        // The box must also sit at least margin inside the view's bounds.
        if (cx < margin || cy < margin || cx + w > width - margin || cy + h > height - margin) return false
        // This is an overlap test on the box grown by margin on every side. Boxes that only touch
        // at the grown edge count as free.
        for (o in hudRects) if (cx - margin < o.right && cx + w + margin > o.left && cy - margin < o.bottom && cy + h + margin > o.top) return false
        return true
    }

    private fun mapX(t: Tracker, x: Float): Float {
        // This is a center-crop scale, the larger of the two ratios, so the image fills the view
        // and its overflow is cut off. Example: a 1080×1920 view and a 480×640 image give s =
        // max(2.25, 3) = 3. Then x = 0 maps to 540 − 0.5·480·3 = −180, which is off-screen.
        val s = maxOf(width.toFloat() / t.imageWidth, height.toFloat() / t.imageHeight)
        return width / 2f + (x - 0.5f) * t.imageWidth * s
    }
    private fun mapY(t: Tracker, y: Float): Float {
        val s = maxOf(width.toFloat() / t.imageWidth, height.toFloat() / t.imageHeight)
        return height / 2f + (y - 0.5f) * t.imageHeight * s
    }

    private fun drawHand(canvas: Canvas) {
        for (i in 0 until 21) {
            // Landmarks are normalized image coordinates stored as x,y pairs, 21 points in all.
            pts[i * 2] = mapX(hand, hand.landmarks[i * 2])
            pts[i * 2 + 1] = mapY(hand, hand.landmarks[i * 2 + 1])
        }
        var i = 0
        // CONNECTIONS is read as flat (a, b) index pairs, so its size is expected to be even.
        while (i < HandTracker.CONNECTIONS.size) {
            val a = HandTracker.CONNECTIONS[i]; val b = HandTracker.CONNECTIONS[i + 1]
            canvas.drawLine(pts[a * 2], pts[a * 2 + 1], pts[b * 2], pts[b * 2 + 1], bonePaint)
            i += 2
        }
        for (i in 0 until 21) canvas.drawCircle(pts[i * 2], pts[i * 2 + 1], 6f, jointPaint)
        // Lines from the thumb tip to each fingertip whose value is mapped.
        val tx = pts[HandTracker.THUMB_TIP * 2]; val ty = pts[HandTracker.THUMB_TIP * 2 + 1]
        // Only values 0–3 draw a fingertip line. ANGLE is handled below, and DIST draws none.
        for (f in 0..3) if (handMapped[f]) {
            val ti = HandTracker.FINGER_TIPS[f]
            linePaint.color = handColors[f]; linePaint.alpha = 200
            canvas.drawLine(tx, ty, pts[ti * 2], pts[ti * 2 + 1], linePaint)
        }
        // ANGLE: line from the wrist to the middle finger's MCP.
        if (handMapped[HandTracker.ANGLE]) {
            linePaint.color = handColors[HandTracker.ANGLE]; linePaint.alpha = 200
            canvas.drawLine(pts[HandTracker.WRIST * 2], pts[HandTracker.WRIST * 2 + 1],
                pts[HandTracker.MIDDLE_MCP * 2], pts[HandTracker.MIDDLE_MCP * 2 + 1], linePaint)
        }
    }

    private fun drawFace(canvas: Canvas) {
        val p = face.points
        val m = face.mesh
        // rewind clears the path but keeps its storage for reuse each frame.
        facePath.rewind()
        // All contours go into one path so the whole face is drawn with a single drawPath call.
        for (c in FaceTracker.CLOSED_CONTOURS) drawContour(m, c, true)
        for (c in FaceTracker.OPEN_CONTOURS) drawContour(m, c, false)
        canvas.drawPath(facePath, facePaint)
        // Line between the mouth corners while MOUTH is mapped.
        if (faceMapped[FaceTracker.MOUTH]) {
            linePaint.color = faceColors[FaceTracker.MOUTH]; linePaint.alpha = 200
            canvas.drawLine(faceX(p, FaceTracker.P_MOUTH_L), faceY(p, FaceTracker.P_MOUTH_L),
                faceX(p, FaceTracker.P_MOUTH_R), faceY(p, FaceTracker.P_MOUTH_R), linePaint)
        }
    }

    /**
     * Face points use the same center-crop mapping as the hand.
     */
    private fun faceX(p: FloatArray, point: Int) = mapX(face, p[point * 2])
    private fun faceY(p: FloatArray, point: Int) = mapY(face, p[point * 2 + 1])

    /** Append one contour to the face path; [close] shuts it into a ring. */
    private fun drawContour(m: FloatArray, c: IntArray, close: Boolean) {
        // Each contour starts with moveTo, so separate contours are not joined by stray segments.
        facePath.moveTo(mapX(face, m[c[0] * 2]), mapY(face, m[c[0] * 2 + 1]))
        for (i in 1 until c.size) facePath.lineTo(mapX(face, m[c[i] * 2]), mapY(face, m[c[i] * 2 + 1]))
        if (close) facePath.close()
    }
}
