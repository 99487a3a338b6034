package com.solvitec.spacebeam

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns the camera and feeds its preview frames, upright, to the trackers that are due. Model loads,
 * detections and releases run in order on [executor], off the camera thread.
 */
@Suppress("DEPRECATION")
class VisionPipeline {
    /** Every Tracker adds itself here. */
    val trackers = CopyOnWriteArrayList<Tracker>()
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    var camera: Camera? = null
        private set
    private var orientation = 0
    private val busy = AtomicBoolean(false)

    /** Opens the front camera where there is one and previews into [texture]. */
    fun start(texture: SurfaceTexture) {
        if (camera != null) return
        val info = Camera.CameraInfo()
        val count = Camera.getNumberOfCameras()
        val id = (0 until count).firstOrNull {
            Camera.getCameraInfo(it, info); info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        } ?: 0
        if (count > 0) Camera.getCameraInfo(id, info)
        orientation = info.orientation
        try {
            val cam = Camera.open(id)
            cam.setPreviewTexture(texture)
            cam.setPreviewCallback { data, c -> onFrame(data, c) }
            cam.startPreview()
            camera = cam
        } catch (e: Exception) {
            Log.e("VisionPipeline", "Camera $id failed to open", e)
        }
    }

    fun stop() {
        val cam = camera ?: return
        camera = null
        cam.setPreviewCallback(null)
        cam.stopPreview()
        cam.release()
    }

    private fun onFrame(data: ByteArray, cam: Camera) {
        val now = SystemClock.uptimeMillis()
        val due = trackers.filter { it.isDue(now) }
        // A frame that comes while the last one is still being processed is dropped.
        if (due.isEmpty() || !busy.compareAndSet(false, true)) return
        val size = cam.parameters.previewSize
        executor.execute {
            try {
                val bmp = uprightBitmap(data, size.width, size.height, orientation)
                for (t in due) t.process(bmp, now)
            } finally {
                busy.set(false)
            }
        }
    }

    companion object {
        /** NV21 [w]x[h] to an ARGB bitmap turned clockwise by [rotation] degrees. */
        fun uprightBitmap(nv21: ByteArray, w: Int, h: Int, rotation: Int): Bitmap {
            val turned = rotation % 180 != 0
            val ow = if (turned) h else w
            val px = IntArray(w * h)
            for (y in 0 until h) for (x in 0 until w) {
                val l = nv21[y * w + x].toInt() and 0xff
                val uv = w * h + (y shr 1) * w + (x and 1.inv())
                val v = (nv21[uv].toInt() and 0xff) - 128
                val u = (nv21[uv + 1].toInt() and 0xff) - 128
                val r = (l + 1.402f * v).toInt().coerceIn(0, 255)
                val g = (l - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255)
                val b = (l + 1.772f * u).toInt().coerceIn(0, 255)
                val i = when (rotation % 360) {
                    90 -> x * ow + h - 1 - y
                    180 -> (h - 1 - y) * ow + w - 1 - x
                    270 -> (w - 1 - x) * ow + y
                    else -> y * ow + x
                }
                px[i] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
            return Bitmap.createBitmap(px, ow, if (turned) w else h, Bitmap.Config.ARGB_8888)
        }
    }
}
