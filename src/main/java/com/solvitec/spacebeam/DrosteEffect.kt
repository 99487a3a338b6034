/*
 * Warps the input texture into a self-similar spiral. The shader takes each pixel's offset from a
 * movable centre into log-polar form, shears it by a spiral constant, and mirror-folds the log
 * radius into one ring before sampling. update advances a phase kept in [0, 2) using the squared
 * SPEED control. render turns the controls into uniforms every frame; init must run on the GL
 * thread before render, and release deletes the program. STRENGTH blends from the untouched
 * coordinates to the warped ones, and the effect counts as bypassed when STRENGTH is at or below
 * 0.001.
 */
package com.solvitec.spacebeam

import android.opengl.GLES20
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow

/**
 * Spiral/Droste recursion: the picture recursively contains itself, spiralling into a
 * center point (log-polar warp + mirror folding the log-radius into one ring).
 */
class DrosteEffect(activity: MainActivity) : ShaderEffect("FX_DROSTE", "DROSTE", activity) {
    /**
     * Spiral phase, kept in [0, 2) by update and set back to 0 by reset. ZOOM is added to it in
     * render but never stored here.
     */
    private var phaseAccum = 0f
    private var prog = 0
    /**
     * Uniform locations stay -1 until init looks them up.
     */
    private var locTex = -1
    private var locRatio = -1
    private var locMix = -1
    private var locLogS = -1
    private var locC = -1
    private var locW = -1
    private var locPhase = -1
    private var locRing = -1
    private var locLook = -1
    /**
     * The inner rings sample the input at ever smaller scales, which is where mipmapped lookups
     * matter.
     */
    override val needsMipmaps get() = true

    init {
        addControl(PropertyControl("D_MIX", "STRENGTH", min = 0.0f, max = 1.0f, defMidi = 0, modulatable = true))
        // SCALE is the size ratio between neighbouring rings. render passes its natural log, so
        // 3.0 becomes about 1.0986.
        addControl(PropertyControl("D_SCALE", "SCALE", min = 1.5f, max = 12.0f, defMidi = 143, modulatable = true, decimals = 2))
        // In render, the whole part of SPIRAL sets the shear constant, and the fraction blends
        // toward the next whole count.
        addControl(PropertyControl("D_ARMS", "SPIRAL", min = 0.0f, max = 8.0f, defMidi = 125, modulatable = true))
        addControl(PropertyControl("D_SPEED", "SPEED", min = -2.0f, max = 2.0f, defMidi = 500, modulatable = true))
        addControl(PropertyControl("D_RING", "RING SIZE", min = 0.1f, max = 1.0f, defMidi = 444, modulatable = true))
        // ZOOM shifts the spiral phase (and so the whole recursion) outward / inward; the
        // fader wraps, so a modulator turns it into a continuous roll into the spiral.
        addControl(PropertyControl("D_ZOOM", "ZOOM", min = 0.0f, max = 1.0f, defMidi = 0, modulatable = true, mod = PropertyControl.ModMode.WRAP))
        // LOOK X/Y move the SPIRAL CENTER — the repeated source part stays centered in the source.
        addControl(PropertyControl("D_LOOK_X", "LOOK X", min = -0.6f, max = 0.6f, defMidi = 500, modulatable = true))
        addControl(PropertyControl("D_LOOK_Y", "LOOK Y", min = -0.6f, max = 0.6f, defMidi = 500, modulatable = true))
    }

    override fun isBypassed() = ctrl("D_MIX", 0.0f) <= 0.001f
    override fun reset() { phaseAccum = 0f }

    override fun update(deltaTime: Float) {
        // Squared speed curve: more of the fader's travel goes to slow speeds.
        // Sign kept, so the spin still reverses.
        val s = ctrl("D_SPEED", 0f)
        val eased = kotlin.math.sign(s) * kotlin.math.abs(s).pow(2f)
        // Subtracting makes a positive SPEED lower the phase. Kotlin's % keeps the dividend's
        // sign, so the double modulo on the next line maps a remainder such as -0.3 to 1.7.
        phaseAccum -= eased * deltaTime // phase is period-2 (2.0 == one more ring out)
        // Modulo keeps precision; the phase is 2-periodic, so the wrap is seamless.
        phaseAccum = ((phaseAccum % 2f) + 2f) % 2f
    }

    /**
     * The shader folds t = x/uLogS + phase into f in [0, 1], giving a radius of
     * uRing·e^(−f·uLogS), between uRing/SCALE and uRing. With SCALE 3 and RING 0.5 the samples lie
     * 0.167 to 0.5 from the source centre. A pixel exactly at the centre is nudged off it so the
     * log stays finite, and results outside 0..1 are mirrored back.
     */
    override fun init() {
        val vs = "attribute vec4 p; attribute vec2 t; varying vec2 v; void main() { gl_Position = p; v = t; }"
        val fs = """
        precision highp float; varying vec2 v; uniform sampler2D uTex;
        uniform float uMix, uLogS, uC, uW, uPhase, uRing, uRatio;
        uniform vec2 uLook;

        // Mirror wrap that is the identity on 0..1
        vec2 mirrorUV(vec2 x) { return abs(mod(x + 1.0, 2.0) - 1.0); }

        // Complex log (u, th) multiplied by (1 - i*c): conformal spiral, one full turn shifts by 2*arms rings
        vec2 drosteUV(float u, float th, float c) {
            float x = u + c * th;
            float a = th - c * u;

            // Fold the log radius into one ring, mirrored at both edges
            float t = x / uLogS + uPhase;
            float f = abs(mod(t, 2.0) - 1.0);
            float r = uRing * exp(-f * uLogS);

            vec2 q = r * vec2(cos(a), sin(a));
            q.x /= uRatio;
            return q + 0.5;
        }

        void main() {
            vec2 p = v - 0.5;
            p.x *= uRatio;
            p -= uLook; // look around: move the spiral center (the repeated ring stays centered in the source)
            float len = length(p);
            if (len < 1e-5) p = vec2(1e-5, 0.0);

            float u = log(max(len, 1e-5));
            float th = atan(p.y, p.x);
            vec2 d = drosteUV(u, th, uC);
            // Fractional arms: blend towards the next whole arm count (each one alone is seamless)
            if (uW > 0.001) d = mix(d, drosteUV(u, th, uC + uLogS / 3.14159265), uW);
            gl_FragColor = texture2D(uTex, mirrorUV(mix(v, d, uMix)));
        }"""
        // Uniform locations are looked up once here, and render reuses them every frame.
        prog = ShaderHelper.createProgram(vs, fs)
        locTex = GLES20.glGetUniformLocation(prog, "uTex")
        locRatio = GLES20.glGetUniformLocation(prog, "uRatio")
        locMix = GLES20.glGetUniformLocation(prog, "uMix")
        locLogS = GLES20.glGetUniformLocation(prog, "uLogS")
        locC = GLES20.glGetUniformLocation(prog, "uC")
        locW = GLES20.glGetUniformLocation(prog, "uW")
        locPhase = GLES20.glGetUniformLocation(prog, "uPhase")
        locRing = GLES20.glGetUniformLocation(prog, "uRing")
        locLook = GLES20.glGetUniformLocation(prog, "uLook")
    }

    override fun render(inputTexId: Int, outputFbo: Int, w: Int, h: Int) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outputFbo)
        GLES20.glViewport(0, 0, w, h)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(prog)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexId)

        // The floor of 1.05 keeps logS at or above about 0.049, so the shader's division by uLogS
        // is never by zero.
        val logS = ln(ctrl("D_SCALE", 3.0f).coerceAtLeast(1.05f))
        val armsF = ctrl("D_ARMS", 1.0f).coerceAtLeast(0f)
        // For example, SPIRAL 2.4 gives base 2 and blend weight 0.4. uC is logS·base/π, and the
        // shader's second lookup adds logS/π, which amounts to base + 1.
        val base = floor(armsF)
        GLES20.glUniform1i(locTex, 0)
        // The shader multiplies x by this ratio before taking length and angle, then divides it
        // back out, so the rings stay round on non-square outputs.
        GLES20.glUniform1f(locRatio, w.toFloat() / h.toFloat())
        GLES20.glUniform1f(locMix, ctrl("D_MIX", 0.0f))
        GLES20.glUniform1f(locLogS, logS)
        GLES20.glUniform1f(locC, logS * base / Math.PI.toFloat())
        GLES20.glUniform1f(locW, armsF - base)
        // ZOOM 0..1 maps to 0..2, one full period of the fold, so a wrapping ZOOM modulator rolls
        // on without a jump.
        GLES20.glUniform1f(locPhase, phaseAccum + ctrl("D_ZOOM", 0f) * 2f)
        GLES20.glUniform1f(locRing, ctrl("D_RING", 0.5f))
        GLES20.glUniform2f(locLook, ctrl("D_LOOK_X", 0f), ctrl("D_LOOK_Y", 0f))
        ShaderHelper.bindQuad(prog)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    override fun release() { GLES20.glDeleteProgram(prog) }
}
