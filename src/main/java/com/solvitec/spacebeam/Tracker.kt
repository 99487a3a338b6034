package com.solvitec.spacebeam

import android.graphics.Bitmap
import android.util.Log
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor

/**
 * Lifecycle + smoothing machinery shared by every intelligence model.
 *
 * A tracker produces up to [channels] normalised values. One channel may
 * instead be *angular* (wrapping, shortest-arc smoothing): [angleChannel] and
 * [angleTurns] do the maths, and the values[] entry on that channel carries
 * [angleOffset] shifted into 0..1.
 *
 * Models load lazily on the pipeline executor; a load failure leaves the
 * model not enabled (the caller's callback reports it).
 */
abstract class Tracker(
    protected val activity: MainActivity,
    protected val pipeline: VisionPipeline,
    val channels: Int,
    /** Channel that also drives [angleTurns] (wrap/shortest-arc). */
    val angleChannel: Int,
    private val angleRangeTurns: Float,
    /** Angle confirmation jump gate in TURNS. */
    private val jumpLimitAngle: Float,
    /** Asset path of the model. */
    val modelAsset: String
) {
    init {
        pipeline.trackers.add(this)
    }

    /** Latest normalised values, index-aligned with the pipeline getters. The
     *  [angleChannel] entry holds [angleOffset] + 0.5, clamped to 0..1. */
    val values = FloatArray(channels)
    /** Latest angle bearing in turns (angleChannel trackers only). */
    @Volatile var angleTurns = 0f
        private set

    @Volatile var smoothing = DEFAULT_SMOOTHING

    /** Fade envelope in [0,1]. */
    @Volatile var blend = 0f
        private set
    /** Angle relative to twice [angleRangeTurns]. */
    val angleOffset: Float get() = angleTurns / (2f * angleRangeTurns)

    @Volatile var enabled = false
        private set
    /** Whether the tracker currently believes its subject is visible. */
    @Volatile var visible = false
        private set

    /** Called whenever the tracker's state changes. */
    var onUpdate: (() -> Unit)? = null

    /** Frame size of the last processed bitmap. */
    @Volatile var imageWidth = 480
        private set
    @Volatile var imageHeight = 640
        private set

    private var detector: AutoCloseable? = null
    private val targets = FloatArray(channels)
    private var angleTarget = 0f

    private val candidate = FloatArray(channels)
    private val hasCandidate = BooleanArray(channels)
    private var lastSeen = false
    @Volatile private var hasData = false
    /** A fresh track just started; snap to it while the fade is still at zero. */
    @Volatile private var snapPending = false
    private var blendLinear = 0f
    private var lastRunMs = 0L

    /** Load the model off the camera thread; result on the UI thread. */
    fun enable(onDone: (Boolean) -> Unit) {
        pipeline.executor.execute {
            val ok = try {
                // Reuses a detector already created by preload(), so enable after preload does no
                // second load.
                if (detector == null) detector = createDetector()
                true
            } catch (e: Exception) {
                Log.e("Tracker", "Failed to load $modelAsset", e)
                false
            }
            // Clearing hasData makes the next successful detection set snapPending, so values jump
            // to the first track.
            hasData = false
            enabled = ok
            activity.runOnUiThread {
                onDone(ok)
                onUpdate?.invoke()
            }
        }
    }

    /** Warm the task (load the model) without enabling or showing anything.
     *  Best-effort. */
    fun preload() {
        // execute() may throw if the executor has been shut down; that is swallowed here as well.
        try {
            pipeline.executor.execute {
                try {
                    if (detector == null) detector = createDetector()
                } catch (e: Exception) {
                    Log.w("Tracker", "Preload of $modelAsset failed", e)
                }
            }
        } catch (_: Exception) {
            // preload is best-effort, never fatal
        }
    }

    /** Stop immediately. The next enable re-triggers the snap-in. */
    fun disable() {
        // hasData is left set; tick() fades blend to 0 because enabled is false.
        enabled = false
        visible = false
        onUpdate?.invoke()
    }

    /** Free the model; off the camera thread. */
    fun release() {
        try {
            pipeline.executor.execute {
                // Runs on the same executor as enable and preload, so it is ordered after any load
                // already queued.
                detector?.close()
                detector = null
            }
        } catch (_: Exception) {
            // executor rejected the task; nothing else to do
        }
    }

    /** Worker-thread: is a detection due? */
    fun isDue(now: Long): Boolean =
        enabled && detector != null && now - lastRunMs >= MIN_INTERVAL_MS

    /** Worker-thread: detect synchronously on [bmp], move targets, fade. */
    fun process(bmp: Bitmap, now: Long) {
        val det = detector ?: return
        // Stamped before detection, so a failing or throwing detection still waits MIN_INTERVAL_MS
        // before retrying.
        lastRunMs = now
        imageWidth = bmp.width
        imageHeight = bmp.height
        var ok = false
        try {
            ok = runDetection(det, bmp, now)
        } catch (e: Exception) {
            Log.w("Tracker", "Detection failed", e)
        }
        // A thrown exception leaves ok false and is handled as a frame with no subject.
        if (ok) {
            if (!hasData) {
                // First track after (re-)enable: tick() snaps to the targets
                // while the fade is still at zero — no half-smoothed glide.
                hasData = true
                snapPending = true
            }
            lastSeen = true
            visible = true
        } else {
            lastSeen = false
            visible = false
        }
        onUpdate?.invoke()
    }

    /** Subclasses call this per raw normalised value to stage it toward [i]
     *  (use [angleChannel] as [i] for the angle). It lands only after
     *  confirmation + the jump gate reject single-frame teleports. */
    protected fun accept(i: Int, raw: Float) {
        val isAngle = i == angleChannel
        val target = if (isAngle) angleTarget else targets[i]
        val jump = if (isAngle) jumpLimitAngle else JUMP_LIMIT
        // Without a track on the previous frame every reading lands directly, so a re-acquired
        // subject is taken wherever it reappears.
        if (!lastSeen || distance(isAngle, raw, target) <= jump) {
            if (isAngle) angleTarget = raw else targets[i] = raw
            hasCandidate[i] = false
            return
        }
        // A jump lands only once a following frame confirms it near the candidate.
        val far = !hasCandidate[i] || !(distance(isAngle, raw, candidate[i]) <= CONFIRM_TOL)
        if (far) {
            candidate[i] = raw
            hasCandidate[i] = true
            // A second far reading more than CONFIRM_TOL from the first replaces the candidate, so
            // steady noise can hold the target indefinitely.
            return  // hold the last good position a frame
        }
        if (isAngle) angleTarget = raw else targets[i] = raw
        hasCandidate[i] = false
    }

    private fun distance(isAngle: Boolean, a: Float, b: Float) =
        if (isAngle) abs(wrapHalf(a - b)) else abs(a - b)

    /** UI thread: exponential smoothing toward target. */
    fun tick(deltaTime: Float) {
        if (snapPending) {
            // Fresh track: take the target set as the current positions while
            // the fade is still at zero.
            snapPending = false
            // Snaps only while fully faded out; if a fade-out is still in progress the values
            // glide instead of jumping visibly.
            if (blend <= 0f) {
                for (i in 0 until channels) values[i] = targets[i]
                angleTurns = angleTarget
            }
        }
        if (enabled) {
            val t = smoothing / 1000f
            // Maps smoothing 0..1000 quadratically onto a time constant of 0.02..1.0 s; the
            // default 480 gives t = 0.48 and speed ≈ 0.246 s.
            val speed = 0.02f + t * t * 0.98f
            for (i in 0 until channels) {
                if (i == angleChannel) continue
                val d = targets[i] - values[i]
                // With d = 0.3 (ADAPT_DIFF), adapt gives 0.5, so the step is halved; with d = 0.6
                // it is a fifth.
                values[i] += step(deltaTime, speed, i) * d * adapt(abs(d))
            }
            // The angle's adapt factor uses the distance relative to the angle range.
            val da = wrapHalf(angleTarget - angleTurns)
            // Re-wrapping keeps angleTurns in [-0.5, 0.5) turns however many small steps
            // accumulate.
            angleTurns = wrapHalf(
                angleTurns + step(deltaTime, speed, angleChannel) * da *
                    adapt(abs(da) / (2f * angleRangeTurns))
            )
            // Publish the angle through the 0..1 value range.
            values[angleChannel] = (0.5f + angleOffset).coerceIn(0f, 1f)
        }
        val target = if (enabled && hasData) 1f else 0f
        blendLinear = when {
            // A full 0→1 fade takes FADE_S = 0.8 s whatever the frame rate, since it advances by
            // deltaTime.
            blendLinear < target -> minOf(target, blendLinear + (deltaTime / FADE_S))
            else -> maxOf(target, blendLinear - (deltaTime / FADE_S))
        }
        val s = blendLinear
        // Smoothstep of the linear ramp; blendLinear 0.5 gives blend 0.5, and 0.25 gives 0.15625,
        // easing both ends.
        blend = s * s * (3f - 2f * s)
    }

    /** Smoothing expressed as a per-frame factor independent of frame rate. */
    private fun step(dt: Float, speed: Float, channel: Int): Float =
        1f - exp(-dt / (speed * smoothingScale(channel)))

    /** Per-channel converge-rate scale. */
    protected open fun smoothingScale(channel: Int): Float = 1f

    /** Damps the step for large target changes. */
    private fun adapt(diff: Float): Float {
        // r scales by ADAPT_DIFF so adapt is 1 at zero difference and 0.5 at 0.3.
        val r = diff / ADAPT_DIFF
        return 1f / (r * r + 1f)
    }

    /** Run inference on [bmp] and land confirmed values via [accept]; true if
     *  the subject was found at all (drives fade/guard handling). */
    protected abstract fun runDetection(
        detector: AutoCloseable,
        bmp: Bitmap,
        timestampMs: Long
    ): Boolean

    protected abstract fun createDetector(): AutoCloseable

    companion object {
        // Default [smoothing]; higher values settle more slowly.
        const val DEFAULT_SMOOTHING = 480
        private const val ADAPT_DIFF = 0.3f
        private const val MIN_INTERVAL_MS = 50L   // ~20 Hz inference cap
        private const val JUMP_LIMIT = 0.3f       // x/y teleport gate (normalised)
        private const val CONFIRM_TOL = 0.15f
        private const val FADE_S = 0.8f           // fade duration in seconds

        /** Map an angle delta into [-0.5, 0.5) turns (shortest rotation). */
        fun wrapHalf(x: Float): Float = x - floor(x + 0.5f)
    }
}
