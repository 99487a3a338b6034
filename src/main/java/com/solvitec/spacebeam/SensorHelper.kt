package com.solvitec.spacebeam

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.floor

/**
 * Phone motion for GYRO: acceleration X, Y, Z (in g) and pitch, roll, yaw (in half-turns), each
 * relative to the pose when GYRO was turned on. A sensor the device lacks leaves its values at 0.
 */
class SensorHelper(context: Context) : SensorEventListener {
    private val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    @Volatile var enabled = false
        private set

    private val current = FloatArray(6)
    private val base = FloatArray(6)
    private val hasBase = BooleanArray(6)
    private val rotation = FloatArray(9)
    private val angles = FloatArray(3)

    fun enable() {
        hasBase.fill(false)
        for (type in intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ROTATION_VECTOR)) {
            manager.getDefaultSensor(type)?.let { manager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        }
        enabled = true
    }

    fun disable() {
        enabled = false
        manager.unregisterListener(this)
    }

    /** Value [i] (accel X, Y, Z, pitch, roll, yaw) relative to the starting pose, in -1..1. */
    fun relative(i: Int): Float {
        if (!hasBase[i]) return 0f
        val d = current[i] - base[i]
        // Angles wrap to the shorter way round; acceleration is clamped.
        return if (i < 3) d.coerceIn(-1f, 1f) else d - 2f * floor((d + 1f) / 2f)
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> for (i in 0 until 3) set(i, event.values[i] / SensorManager.GRAVITY_EARTH)
            Sensor.TYPE_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(rotation, event.values)
                SensorManager.getOrientation(rotation, angles)
                // getOrientation gives azimuth (yaw), pitch and roll in radians.
                set(3, angles[1] / Math.PI.toFloat())
                set(4, angles[2] / Math.PI.toFloat())
                set(5, angles[0] / Math.PI.toFloat())
            }
        }
    }

    private fun set(i: Int, v: Float) {
        current[i] = v
        if (!hasBase[i]) { base[i] = v; hasBase[i] = true }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
