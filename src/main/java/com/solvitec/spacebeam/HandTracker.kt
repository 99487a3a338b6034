package com.solvitec.spacebeam

import android.graphics.Bitmap
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Hand-landmark tracking. Channels:
 *   0..3  pinch index/middle/ring/pinky fingertip to thumb tip, 0.0 closed … 1.0 open
 *   4     hand angle (wrist -> middle MCP), in turns, (-0.5, 0.5] where 0 = pointing up
 *   5     palm distance, 0.0 near … 1.0 far
 * The 21 normalized (x, y) landmarks of the last detected hand are kept in [landmarks].
 */
class HandTracker(activity: MainActivity, pipeline: VisionPipeline) :
    Tracker(activity, pipeline, CHANNELS, angleChannel = 4, angleRangeTurns = 0.25f,
        jumpLimitAngle = 0.15f, modelAsset = MODEL_ASSET) {

    /**
     * Interleaved x, y pairs for landmarks 0..20, so landmark i sits at 2*i and 2*i+1; only
     * overwritten on frames where a hand is found.
     */
    val landmarks = FloatArray(42)

    @Suppress("DEPRECATION")
    override fun createDetector(): AutoCloseable = HandLandmarker.createFromOptions(
        activity,
        HandLandmarker.HandLandmarkerOptions.builder()
            .setBaseOptions(
                BaseOptions.builder().setModelAssetPath(MODEL_ASSET)
                    .setDelegate(Delegate.CPU).build()
            )
            .setRunningMode(RunningMode.VIDEO)
            .setNumHands(1)
            .setMinHandDetectionConfidence(0.5f)
            .setMinTrackingConfidence(0.5f)
            .setMinHandPresenceConfidence(0.5f)
            .build()
    )

    override fun runDetection(detector: AutoCloseable, bmp: Bitmap, timestampMs: Long): Boolean {
        // The detector is the one built by createDetector, so this cast holds; VIDEO mode needs
        // monotonically increasing timestamps.
        val r = (detector as HandLandmarker)
            .detectForVideo(BitmapImageBuilder(bmp).build(), timestampMs)
        val hand = r.landmarks().firstOrNull()
        val world = r.worldLandmarks().firstOrNull()
        // Both lists must hold all 21 points, since the fixed indices below reach up to 20;
        // otherwise the frame counts as not detected and no channel is fed.
        if (hand == null || world == null || hand.size < 21 || world.size < 21) return false

        for (i in 0 until 21) {
            landmarks[i * 2] = hand[i].x()
            landmarks[i * 2 + 1] = hand[i].y()
        }

        // Pinch: 3D fingertip-to-thumb-tip distance in world landmarks,
        // mapped linearly from PINCH_CLOSED_M (0) to the per-finger
        // PINCH_OPEN_M (1).
        val thumb = world[THUMB_TIP]
        // Index f here is also the channel number, so FINGER_TIPS and PINCH_OPEN_M must stay in
        // channel 0..3 order.
        for (f in 0 until 4) {
            val tip = world[FINGER_TIPS[f]]
            val dx = thumb.x() - tip.x()
            val dy = thumb.y() - tip.y()
            val dz = thumb.z() - tip.z()
            // Example for the index finger: a 0.07 m gap gives (0.07 - 0.02) / (0.12 - 0.02) =
            // 0.5.
            val pinchRaw = (sqrt(dx * dx + dy * dy + dz * dz) -
                PINCH_CLOSED_M) / (PINCH_OPEN_M[f] - PINCH_CLOSED_M)
            accept(f, pinchRaw.coerceIn(0f, 1f))
        }

        // Angle of wrist -> middle MCP in image pixels, in turns
        // (image y points down, hence the negation).
        accept(ANGLE, Math.atan2(
            ((hand[MIDDLE_MCP].x() - hand[WRIST].x()) * bmp.width).toDouble(),
            -((hand[MIDDLE_MCP].y() - hand[WRIST].y()) * bmp.height).toDouble()
        ).toFloat() / (2f * Math.PI.toFloat()))

        // Palm size in pixels relative to the shorter frame side: the larger of
        // wrist -> middle MCP and index MCP -> pinky MCP (scaled by 1.25), so a
        // palm foreshortened along one axis still gives a usable reading.
        val palmSize = max(
            pixelDistance(hand, bmp, WRIST, MIDDLE_MCP),
            pixelDistance(hand, bmp, 5, 17) * 1.25f
        ) / min(bmp.width, bmp.height)
        // Without a valid reference (collapsed geometry/false detection)
        // leave the last value instead of feeding a non-finite value.
        if (palmSize > 0.001f) {
            // A palm spanning the whole shorter side (palmSize 1) gives (1 - 2) / 10.5, clamped to
            // 0; palmSize 0.08 gives (12.5 - 2) / 10.5 = 1. Everything from about half the frame
            // inward reads as fully near.
            accept(DIST, ((1f / palmSize - 1f / PALM_SIZE_NEAR) /
                (1f / PALM_SIZE_FAR - 1f / PALM_SIZE_NEAR)).coerceIn(0f, 1f))
        }
        return true
    }

    companion object {
        const val MODEL_ASSET = "hand_landmarker.task"
        const val CHANNELS = 6
        const val THUMB_TIP = 4
        val FINGER_TIPS = intArrayOf(8, 12, 16, 20) // index/middle/ring/pinky
        const val WRIST = 0
        const val MIDDLE_MCP = 9
        const val ANGLE = 4
        const val DIST = 5
        // World-space thumb-to-fingertip distance counted as fully closed.
        private const val PINCH_CLOSED_M = 0.02f
        // Per-finger fully open distance (index, middle, ring, pinky).
        private val PINCH_OPEN_M = floatArrayOf(0.12f, 0.13f, 0.13f, 0.14f)
        // Palm size (fraction of the shorter frame side) read as fully near / fully far.
        private const val PALM_SIZE_NEAR = 0.5f
        private const val PALM_SIZE_FAR = 0.08f
        private fun pixelDistance(
            lm: List<NormalizedLandmark>, bmp: Bitmap, a: Int, b: Int
        ): Float {
            val dx = (lm[a].x() - lm[b].x()) * bmp.width
            val dy = (lm[a].y() - lm[b].y()) * bmp.height
            return sqrt(dx * dx + dy * dy)
        }

        /**
         * Pairs of landmark indices, one pair per bone line to draw; the length must stay even.
         */
        val CONNECTIONS = intArrayOf(
            0, 1, 1, 2, 2, 3, 3, 4,       // thumb
            0, 5, 5, 6, 6, 7, 7, 8,       // index
            5, 9, 9, 10, 10, 11, 11, 12,  // middle
            9, 13, 13, 14, 14, 15, 15, 16, // ring
            13, 17, 0, 17, 17, 18, 18, 19, 19, 20 // pinky + palm
        )
    }
}
