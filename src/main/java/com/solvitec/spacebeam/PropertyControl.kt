package com.solvitec.spacebeam

import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.sin

/**
 * One effect parameter. Its state is on a 0..1000 scale (like [defMidi]) mapped linearly onto
 * [min]..[max]: the fader, the LFO, the smoothing and the gyro/hand/face modulation amounts.
 */
class PropertyControl(
    val id: String,
    val name: String,
    val min: Float,
    val max: Float,
    val defMidi: Int,
    val modulatable: Boolean = true,
    /** Digits the panel shows. */
    val decimals: Int = 3,
    val mod: ModMode = ModMode.CLAMP
) {
    enum class ModMode { CLAMP, WRAP }

    var value = defMidi
    /** The LFO's switch; it moves the value only while on and [depth] is above zero. */
    var isLfo = true
    var rate = 200
    var depth = 0
    var shape = "SINE"
    var isSynced = false
    var syncIndex = 3
    var smoothing = 500
    /** Gyro amounts in SensorHelper.relative order; 500 is none, below/above negative/positive. */
    val sensorAmounts = IntArray(6) { 500 }
    /** Amounts per HandTracker channel; 0 is none. */
    val handAmount = IntArray(6)
    /** Amounts per FaceTracker channel; 0 is none. */
    val faceAmount = IntArray(3)

    fun sensorAmount(i: Int) = sensorAmounts[i]

    private var lfoPhase = 0f
    private var eased = defMidi / 1000f

    /** Current output in [min]..[max]. */
    @Volatile var output = map(eased)
        private set

    private fun map(n: Float) = min + n * (max - min)

    /** Per frame: fader + LFO + modulation, clamped or wrapped, eased, mapped onto min..max. */
    fun update(deltaTime: Float, sensors: SensorHelper, hand: Tracker, face: Tracker) {
        var n = value / 1000f
        if (modulatable) {
            lfoPhase = (lfoPhase + deltaTime * rate * LFO_HZ_PER_RATE) % 1f
            if (isLfo) n += sin(lfoPhase * 2f * Math.PI.toFloat()) * depth / 1000f
            if (sensors.enabled) for (i in 0 until 6) n += sensors.relative(i) * (sensorAmounts[i] - 500) / 500f
            for (i in handAmount.indices) n += hand.values[i] * hand.blend * handAmount[i] / 1000f
            for (i in faceAmount.indices) n += face.values[i] * face.blend * faceAmount[i] / 1000f
        }
        if (mod == ModMode.CLAMP) n = n.coerceIn(0f, 1f)
        // Smoothing 0 follows at once; 1000 settles in about a second.
        val tau = smoothing / 1000f
        eased = if (tau <= 0f) n else eased + (n - eased) * (1f - exp(-deltaTime / (tau * tau)))
        output = map(if (mod == ModMode.WRAP) eased - floor(eased) else eased)
    }

    data class Snapshot(
        val value: Int,
        val isLfo: Boolean,
        val rate: Int,
        val depth: Int,
        val shape: String,
        val smoothing: Int,
        val isSynced: Boolean,
        val syncIndex: Int,
        val sensorAccelX: Int,
        val sensorAccelY: Int,
        val sensorAccelZ: Int,
        val sensorPitch: Int,
        val sensorRoll: Int,
        val sensorYaw: Int,
        val handIndex: Int,
        val handMiddle: Int,
        val handRing: Int,
        val handPinky: Int,
        val handAngle: Int,
        val handDist: Int,
        val faceRot: Int,
        val faceDist: Int,
        val faceMouth: Int
    )

    fun snapshot(): Snapshot {
        val s = sensorAmounts; val h = handAmount; val f = faceAmount
        return Snapshot(value, isLfo, rate, depth, shape, smoothing, isSynced, syncIndex,
            s[0], s[1], s[2], s[3], s[4], s[5], h[0], h[1], h[2], h[3], h[4], h[5], f[0], f[1], f[2])
    }

    fun restore(s: Snapshot) {
        value = s.value; isLfo = s.isLfo; rate = s.rate; depth = s.depth; shape = s.shape; smoothing = s.smoothing
        isSynced = s.isSynced; syncIndex = s.syncIndex
        intArrayOf(s.sensorAccelX, s.sensorAccelY, s.sensorAccelZ, s.sensorPitch, s.sensorRoll, s.sensorYaw)
            .copyInto(sensorAmounts)
        intArrayOf(s.handIndex, s.handMiddle, s.handRing, s.handPinky, s.handAngle, s.handDist).copyInto(handAmount)
        intArrayOf(s.faceRot, s.faceDist, s.faceMouth).copyInto(faceAmount)
        eased = value / 1000f
        output = map(eased)
    }

    companion object {
        /** LFO frequency per rate step: the default rate 200 is 0.5 Hz. */
        private const val LFO_HZ_PER_RATE = 0.0025f
    }
}
