// Stand-in for MediaPipe's face landmarker (tasks-vision is not served here and needs Android's
// native libraries). No model runs: detectForVideo reports the face mesh last handed to [shown].
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class FaceLandmarkerResult(private val faceLandmarks: List<List<NormalizedLandmark>>) {
    fun faceLandmarks() = faceLandmarks
}

class FaceLandmarker private constructor(private val options: FaceLandmarkerOptions) : AutoCloseable {
    private var closed = false

    class FaceLandmarkerOptions private constructor(val numFaces: Int) {
        class Builder {
            private var numFaces = 1
            fun setBaseOptions(options: BaseOptions) = this
            fun setRunningMode(mode: RunningMode) = this
            fun setNumFaces(n: Int) = apply { numFaces = n }
            fun setMinFaceDetectionConfidence(c: Float) = this
            fun setMinFacePresenceConfidence(c: Float) = this
            fun setMinTrackingConfidence(c: Float) = this
            fun build() = FaceLandmarkerOptions(numFaces)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    /**
     * The timestamp is ignored here; MediaPipe rejects timestamps that do not increase.
     */
    fun detectForVideo(image: MPImage, timestampMs: Long): FaceLandmarkerResult {
        check(!closed) { "FaceLandmarker is closed" }
        return FaceLandmarkerResult(shown?.faceLandmarks().orEmpty().take(options.numFaces))
    }

    override fun close() { closed = true }

    companion object {
        /** The face meshes (468 points each) that the camera "sees"; null is none. */
        @Volatile @JvmStatic var shown: FaceLandmarkerResult? = null

        @JvmStatic fun createFromOptions(context: Context, options: FaceLandmarkerOptions) = FaceLandmarker(options)
    }
}
