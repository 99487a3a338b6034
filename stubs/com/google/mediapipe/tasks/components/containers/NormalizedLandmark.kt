// Stand-in for MediaPipe's landmark container: one point, x and y normalised to the image, z depth.
package com.google.mediapipe.tasks.components.containers

class NormalizedLandmark(private val x: Float, private val y: Float, private val z: Float) {
    fun x() = x
    fun y() = y
    fun z() = z
}
