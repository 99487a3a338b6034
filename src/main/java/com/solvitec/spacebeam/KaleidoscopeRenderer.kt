/*
 * Runs on the GL thread as the surface renderer. Surface creation makes the external camera
 * texture and passes its SurfaceTexture to the activity on the UI thread, and surface changes
 * rebuild two screen-sized colour textures with their frame buffers. Each frame first advances the
 * activity's trackers, controls and effects by one clamped time step, then draws. The camera pass
 * writes into the first buffer, and the active effects then alternate between the two buffers,
 * each reading what the previous pass wrote.
 */
package com.solvitec.spacebeam

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.SystemClock
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Upper bound, in seconds, on one frame step, keeping a long stall from becoming one large jump.
 */
private const val MAX_FRAME_DELTA = 0.1f

/**
 * Draws the camera through the kaleidoscope mirror into a frame buffer, then through each effect
 * that is not bypassed; the last pass draws to the screen. Also the frame clock that moves the
 * trackers, the parameters and the effects.
 */
class KaleidoscopeRenderer(private val activity: MainActivity) : GLSurfaceView.Renderer {

    /** The camera source: its external texture, and the user's flips and half-turn. */
    class SourceChannel {
        var texId = 0
        /**
         * Null until onSurfaceCreated runs, and while it is null drawSource draws nothing.
         */
        var surfaceTexture: SurfaceTexture? = null
        /**
         * Multiplied into the centred coordinate in the fragment shader, so -1 mirrors that axis;
         * PresetCodec decodes missing flips to these same defaults.
         */
        var userFlipX = 1f
        var userFlipY = -1f
        var userRot180 = false
    }

    val channel = SourceChannel()
    /** Kaleidoscope mirror: 0 none, 1 across the vertical centre line, 2 across both centre lines. */
    @Volatile var axis = 2

    /**
     * Program and uniform locations, fetched again in every onSurfaceCreated.
     */
    private var prog = 0
    private var locTexM = -1
    private var locAxis = -1
    private var locFlip = -1
    private var locRot = -1
    private val texMatrix = FloatArray(16)
    /**
     * Two alternating frame buffers and their colour textures, sized to the surface in
     * onSurfaceChanged.
     */
    private val fbo = IntArray(2)
    private val fboTex = IntArray(2)
    private var width = 1
    private var height = 1
    /**
     * Zero means there is no previous frame, so the next step is 0 rather than the time since
     * boot.
     */
    private var lastNanos = 0L

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        val tex = IntArray(1)
        GLES20.glGenTextures(1, tex, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0])
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        // On re-creation the old SurfaceTexture is released before the new one replaces it in the
        // channel.
        channel.surfaceTexture?.release()
        val st = SurfaceTexture(tex[0])
        channel.texId = tex[0]
        channel.surfaceTexture = st
        activity.runOnUiThread { activity.onCameraTexture(st) }

        prog = ShaderHelper.createProgram(SOURCE_VS, SOURCE_FS)
        locTexM = GLES20.glGetUniformLocation(prog, "uTexM")
        locAxis = GLES20.glGetUniformLocation(prog, "uAxis")
        locFlip = GLES20.glGetUniformLocation(prog, "uFlip")
        locRot = GLES20.glGetUniformLocation(prog, "uRot180")
        // Reset so that the first frame on a new surface does not step by the gap spent
        // re-creating it.
        lastNanos = 0L
        for (e in activity.effects) { e.reset(); e.init() }
    }

    override fun onSurfaceChanged(gl: GL10?, w: Int, h: Int) {
        width = w; height = h
        // On the first call the ids are still 0, which glDelete* silently ignores.
        GLES20.glDeleteFramebuffers(2, fbo, 0)
        GLES20.glDeleteTextures(2, fboTex, 0)
        GLES20.glGenFramebuffers(2, fbo, 0)
        GLES20.glGenTextures(2, fboTex, 0)
        for (i in 0..1) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fboTex[i])
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
            // Only level 0 is allocated, so onDrawFrame generates mipmaps before any pass whose
            // effect sets needsMipmaps.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[i])
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, fboTex[i], 0)
        }
        // Rebinds the default frame buffer so later GL calls do not draw into the last texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    override fun onDrawFrame(gl: GL10?) {
        val now = SystemClock.elapsedRealtimeNanos()
        // A 250 ms gap gives 0.25 s, which is clamped to 0.1; a negative difference becomes 0.
        val dt = if (lastNanos == 0L) 0f else ((now - lastNanos) / 1e9f).coerceIn(0f, MAX_FRAME_DELTA)
        lastNanos = now
        // Trackers tick first, so controls read this frame's tracker values, and effects then
        // update from the new control values.
        for (t in activity.pipeline.trackers) t.tick(dt)
        for (c in activity.controls) c.update(dt, activity.sensors, activity.hand, activity.face)
        for (e in activity.effects) e.update(dt)
        activity.runOnUiThread(activity::refreshLabels)

        val passes = activity.effects.filter { !it.isBypassed() }
        // With no active effect the camera goes straight to the screen (frame buffer 0).
        drawSource(if (passes.isEmpty()) 0 else fbo[0])
        var src = 0
        for ((i, e) in passes.withIndex()) {
            if (e.needsMipmaps) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fboTex[src])
                GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
            }
            // With three passes, the camera fills fbo[0]; pass 0 reads fboTex[0] into fbo[1], pass
            // 1 reads fboTex[1] into fbo[0], and pass 2 reads fboTex[0] onto the screen.
            e.render(fboTex[src], if (i == passes.lastIndex) 0 else fbo[1 - src], width, height)
            src = 1 - src
        }
    }

    /** The camera image, folded by [axis], flipped and turned as the channel says, into [target]. */
    private fun drawSource(target: Int) {
        val st = channel.surfaceTexture ?: return
        // Latches the newest camera frame into texId; this has to happen on the GL thread that
        // owns the texture.
        st.updateTexImage()
        st.getTransformMatrix(texMatrix)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target)
        GLES20.glViewport(0, 0, width, height)
        GLES20.glUseProgram(prog)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, channel.texId)
        GLES20.glUniformMatrix4fv(locTexM, 1, false, texMatrix, 0)
        GLES20.glUniform1i(locAxis, axis)
        GLES20.glUniform2f(locFlip, channel.userFlipX, channel.userFlipY)
        GLES20.glUniform1i(locRot, if (channel.userRot180) 1 else 0)
        ShaderHelper.bindQuad(prog)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    companion object {
        private const val SOURCE_VS =
            "attribute vec4 p; attribute vec2 t; varying vec2 v; void main() { gl_Position = p; v = t; }"
        /**
         * Example with axis 2, flip (1, -1) and no turn: v = (0.2, 0.7) gives c = (-0.3, 0.2),
         * folded to (0.3, 0.2), flipped to (0.3, -0.2), then sampled at (0.8, 0.3) before the
         * SurfaceTexture matrix is applied.
         */
        private const val SOURCE_FS = """
        #extension GL_OES_EGL_image_external : require
        precision mediump float; varying vec2 v; uniform samplerExternalOES uTex;
        uniform mat4 uTexM; uniform int uAxis; uniform vec2 uFlip; uniform int uRot180;
        void main() {
            vec2 c = v - 0.5;
            if (uAxis >= 1) c.x = abs(c.x);
            if (uAxis >= 2) c.y = abs(c.y);
            c *= uFlip;
            if (uRot180 == 1) c = -c;
            gl_FragColor = texture2D(uTex, (uTexM * vec4(c + 0.5, 0.0, 1.0)).xy);
        }"""
    }
}
