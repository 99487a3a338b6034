package com.solvitec.spacebeam

import android.graphics.Bitmap
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Face tracking. CHANNELS: ROT (eye-line tilt, sign = which way the eyes lean),
 * DIST (1 / face size), MOUTH (mouth width / face width).
 */
class FaceTracker(activity: MainActivity, pipeline: VisionPipeline) : Tracker(
    activity = activity,
    pipeline = pipeline,
    channels = CHANNELS,
    angleChannel = 0,
    angleRangeTurns = 0.125f,
    jumpLimitAngle = 0.08f,
    modelAsset = MODEL_ASSET
) {
    /** Points used by the tracker, x,y normalized 0..1 (indices P_*). */
    val points = FloatArray(POINTS.size * 2)
    /** Full 468-point mesh (MediaPipe order, x0,y0,x1,y1,...), normalized 0..1. */
    val mesh = FloatArray(MESH_POINTS * 2)

    override fun createDetector(): AutoCloseable {
        val options = FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(BaseOptions.builder().setModelAssetPath(MODEL_ASSET).setDelegate(Delegate.CPU).build())
            .setRunningMode(RunningMode.VIDEO)
            .setNumFaces(1)
            .setMinFaceDetectionConfidence(0.5f)
            .setMinFacePresenceConfidence(0.5f)
            .setMinTrackingConfidence(0.5f)
            .build()
        return FaceLandmarker.createFromOptions(activity, options)
    }

    override fun runDetection(detector: AutoCloseable, bmp: Bitmap, timestampMs: Long): Boolean {
        // Running mode VIDEO requires timestamps that increase from call to call.
        val result = (detector as FaceLandmarker).detectForVideo(BitmapImageBuilder(bmp).build(), timestampMs)
        // Returning false with no face, or with fewer points than the mesh needs, leaves both
        // arrays holding the last detected values.
        val lms = result.faceLandmarks().firstOrNull() ?: return false
        if (lms.size < MESH_POINTS) return false
        for (i in 0 until MESH_POINTS) { mesh[i * 2] = lms[i].x(); mesh[i * 2 + 1] = lms[i].y() }
        // points[] holds x,y pairs, so P_EYE_L is at 0..1 and P_EYE_R at 2..3; ROT below reads
        // these slots directly.
        for (i in POINTS.indices) { points[i * 2] = lms[POINTS[i]].x(); points[i * 2 + 1] = lms[POINTS[i]].y() }

        // ROT: eye-line tilt, sign = which way the eyes lean
        val dx = (points[2] - points[0]) * bmp.width
        val dy = (points[3] - points[1]) * bmp.height
        // Flipping the vector when dx < 0 keeps the angle within -pi/2..pi/2, so swapped eyes read
        // as a tilt, not a half-turn; dividing by 2*pi gives about -0.25..0.25.
        accept(ROT, (if (dx >= 0) atan2(dy, dx) else atan2(-dy, -dx)) / (2f * Math.PI.toFloat()))

        // Pixel distance between two tracked points
        fun pointDistance(a: Int, b: Int): Float {
            val px = (points[a * 2] - points[b * 2]) * bmp.width
            val py = (points[a * 2 + 1] - points[b * 2 + 1]) * bmp.height
            return sqrt(px * px + py * py)
        }

        // DIST: face size = face width / image size — big = near
        val faceWidth = pointDistance(P_LEFT, P_RIGHT)
        // Example: a 540-px-wide face in a 1080x1920 frame gives size 0.5.
        val size = faceWidth / minOf(bmp.width, bmp.height)
        // Maps 1/size linearly, so size 0.70 (near) gives 0 and 0.12 (far) gives 1, clamped. Tiny
        // sizes are skipped to avoid dividing by near zero.
        if (size > 0.001f) accept(DIST, ((1f / size - 1f / FACE_SIZE_NEAR) / (1f / FACE_SIZE_FAR - 1f / FACE_SIZE_NEAR)).coerceIn(0f, 1f))
        // MOUTH: mouth width relative to face width
        if (faceWidth > 1f) accept(MOUTH, ((pointDistance(P_MOUTH_L, P_MOUTH_R) / faceWidth - MOUTH_NARROW) / (MOUTH_WIDE - MOUTH_NARROW)).coerceIn(0f, 1f))
        return true
    }

    /**
     * The mouth channel gets 0.35 of the normal smoothing scale.
     */
    override fun smoothingScale(channel: Int) = if (channel == MOUTH) 0.35f else 1.0f

    companion object {
        const val CHANNELS = 3
        const val ROT = 0
        const val DIST = 1
        const val MOUTH = 2
        const val MODEL_ASSET = "face_landmarker.task"

        // Distance heuristic: face width as fraction of the smaller image side —
        // near = 0.70, far away = 0.12
        private const val FACE_SIZE_FAR = 0.12f
        private const val FACE_SIZE_NEAR = 0.70f
        // Mouth heuristic: mouth width relative to face width
        private const val MOUTH_NARROW = 0.32f
        private const val MOUTH_WIDE = 0.52f

        // MediaPipe face mesh topology
        const val MESH_POINTS = 468
        const val P_EYE_L = 0      // left eye
        const val P_EYE_R = 1      // right eye
        const val P_MOUTH_L = 2    // left mouth corner
        const val P_MOUTH_R = 3    // right mouth corner
        const val P_LEFT = 4       // leftmost face point
        const val P_RIGHT = 5      // rightmost face point
        const val P_TOP = 6        // top of forehead
        const val P_CHIN = 7       // chin

        /**
         * Mesh indices listed in the same order as the P_* constants; points[] is filled from
         * them.
         */
        private val POINTS = intArrayOf(33, 263, 61, 291, 234, 454, 10, 152)

        /** Closed contours (face oval, eyes, lips) as mesh indices. */
        val CLOSED_CONTOURS = arrayOf(
            intArrayOf(10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288, 397, 365, 379, 378, 400, 377, 152, 148, 176, 149, 150, 136, 172, 58, 132, 93, 234, 127, 162, 21, 54, 103, 67, 109),
            intArrayOf(33, 7, 163, 144, 145, 153, 154, 155, 133, 173, 157, 158, 159, 160, 161, 246),
            intArrayOf(263, 249, 390, 373, 374, 380, 381, 382, 362, 398, 384, 385, 386, 387, 388, 466),
            intArrayOf(61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291, 409, 270, 269, 267, 0, 37, 39, 40, 185),
            intArrayOf(78, 95, 88, 178, 87, 14, 317, 402, 318, 324, 308, 415, 310, 311, 312, 13, 82, 81, 80, 191)
        )
        /** Open contours (brows, nose) as mesh indices. */
        val OPEN_CONTOURS = arrayOf(
            intArrayOf(70, 63, 105, 66, 107),
            intArrayOf(336, 296, 334, 293, 300),
            intArrayOf(168, 6, 197, 195, 5, 4),
            intArrayOf(98, 97, 2, 326, 327)
        )
    }
}
