// Stand-in for MediaPipe's hand landmarker (tasks-vision is not served here and needs Android's
// native libraries). No model runs: detectForVideo reports the hand last handed to [shown].
package com.google.mediapipe.tasks.vision.handlandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class HandLandmarkerResult(
    private val landmarks: List<List<NormalizedLandmark>>,
    private val worldLandmarks: List<List<NormalizedLandmark>>
) {
    fun landmarks() = landmarks
    fun worldLandmarks() = worldLandmarks
}

class HandLandmarker private constructor(private val options: HandLandmarkerOptions) : AutoCloseable {
    private var closed = false

    class HandLandmarkerOptions private constructor(val numHands: Int) {
        class Builder {
            private var numHands = 1
            fun setBaseOptions(options: BaseOptions) = this
            fun setRunningMode(mode: RunningMode) = this
            fun setNumHands(n: Int) = apply { numHands = n }
            fun setMinHandDetectionConfidence(c: Float) = this
            fun setMinTrackingConfidence(c: Float) = this
            fun setMinHandPresenceConfidence(c: Float) = this
            fun build() = HandLandmarkerOptions(numHands)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    /**
     * The timestamp is ignored here; MediaPipe rejects timestamps that do not increase.
     */
    fun detectForVideo(image: MPImage, timestampMs: Long): HandLandmarkerResult {
        check(!closed) { "HandLandmarker is closed" }
        val r = shown ?: return HandLandmarkerResult(emptyList(), emptyList())
        return HandLandmarkerResult(r.landmarks().take(options.numHands), r.worldLandmarks().take(options.numHands))
    }

    override fun close() { closed = true }

    companion object {
        /** The hands that the camera "sees": image landmarks and world landmarks (metres); null is none. */
        @Volatile @JvmStatic var shown: HandLandmarkerResult? = null

        @JvmStatic fun createFromOptions(context: Context, options: HandLandmarkerOptions) = HandLandmarker(options)
    }
}
