package com.solvitec.spacebeam

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarkerResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** One test a job, through MainActivity as the app joins its classes. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var app: MainActivity

    @Before fun start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
        launch()
    }

    @After fun clear() {
        HandLandmarker.shown = null
        FaceLandmarker.shown = null
    }

    private fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        app = controller.get()
        app.renderer.onSurfaceCreated(null, null)
        app.renderer.onSurfaceChanged(null, 1080, 1920)
    }

    private fun frames(n: Int, ms: Long = 100) = repeat(n) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        app.renderer.onDrawFrame(null)
    }

    /** Waits for the pipeline's worker, then runs what it posted to the UI thread. */
    private fun settle() {
        app.pipeline.executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun views(root: View = app.window.decorView): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun withText(s: String, root: View = app.window.decorView) = views(root).first { (it as? TextView)?.text == s }
    private fun button(glyph: String) = (withText(glyph).parent as View).performClick()
    private fun toggle(name: String) = views().first { it.contentDescription == name }.performClick().also { settle() }
    private fun fader(name: String) = (withText(name).parent as ViewGroup).getChildAt(1) as SeekBar
    private fun control(name: String) = app.controls.first { it.name == name }

    private fun cameraFrame() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(60))
        shadowOf(app.pipeline.camera!!).invokePreviewCallback(ByteArray(640 * 480 * 3 / 2))
        settle()
    }

    private class Drawn(val texts: List<String>, val bars: Int, val lines: Int)

    /** What the overlay draws: its texts, its bars (two round rects each) and its lines. */
    private fun drawOverlay(): Drawn {
        val texts = ArrayList<String>()
        var rects = 0
        var lines = 0
        val canvas = object : Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
            override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) { rects++ }
            override fun drawLine(x0: Float, y0: Float, x1: Float, y1: Float, paint: Paint) { lines++ }
        }
        app.overlay.draw(canvas)
        return Drawn(texts, rects / 2, lines)
    }

    @Test fun startShowsPanelWithParametersFlipRowAndToggles() {
        assertEquals(listOf("STRENGTH", "SCALE", "SPIRAL", "SPEED", "RING SIZE", "ZOOM", "LOOK X", "LOOK Y"), app.controls.map { it.name })
        for (s in listOf("DROSTE", "STRENGTH", "LOOK Y", "↔", "↕", "↻", "3.00")) withText(s)
        for (s in listOf("HAND", "FACE", "GYRO")) assertTrue(views().any { it.contentDescription == s })
        assertTrue(app.pipeline.camera != null)
    }

    @Test fun strengthFaderEndsDrosteBypassAndMovesItsLabel() {
        val droste = app.effects.single()
        assertTrue(droste.isBypassed())
        fader("STRENGTH").progress = 800
        frames(20)
        assertFalse(droste.isBypassed())
        assertEquals(0.8f, control("STRENGTH").output, 0.02f)
        assertNotEquals("0.000", ((withText("STRENGTH").parent as ViewGroup).getChildAt(2) as TextView).text)
    }

    @Test fun aFrameAfterAStallStepsTheSpiralByAtMostMaxFrameDelta() {
        control("SPEED").apply { value = 1000; smoothing = 0 }
        frames(1)
        val phase = DrosteEffect::class.java.getDeclaredField("phaseAccum").apply { isAccessible = true }
        val before = phase.getFloat(app.effects.single())
        frames(1, ms = 10_000)
        // SPEED 2 eases to 4 phase units a second; 0.1 s of it is 0.4 (phase runs down, mod 2).
        assertEquals(0.4f, (before - phase.getFloat(app.effects.single()) + 2f) % 2f, 0.001f)
    }

    @Test fun flipAndRotateButtonsChangeTheSource() {
        val ch = app.renderer.channel
        button("↔"); button("↕"); button("↻")
        assertEquals(-1f, ch.userFlipX); assertEquals(1f, ch.userFlipY); assertTrue(ch.userRot180)
        button("↻")
        assertFalse(ch.userRot180)
    }

    private fun lm(x: Float, y: Float, z: Float = 0f) = NormalizedLandmark(x, y, z)

    /** A hand at [turns] from upright whose index fingertip is [indexGap] m from the thumb tip. */
    private fun hand(indexGap: Float, turns: Double = 0.0): HandLandmarkerResult {
        val image = List(21) { lm(0.5f, 0.5f) }.toMutableList()
        image[9] = lm(0.5f + 0.2f * sin(2 * Math.PI * turns).toFloat(), 0.5f - 0.2f * cos(2 * Math.PI * turns).toFloat())
        image[5] = lm(0.4f, 0.5f); image[17] = lm(0.6f, 0.5f)
        val world = List(21) { lm(0f, 0f) }.toMutableList()
        world[8] = lm(indexGap, 0f)
        return HandLandmarkerResult(listOf(image), listOf(world))
    }

    @Test fun handTrackingFollowsTheHandAndModulatesMappedParameters() {
        control("STRENGTH").handAmount[0] = 1000
        toggle("HAND")
        assertTrue(app.hand.enabled)
        HandLandmarker.shown = hand(0.07f)
        cameraFrame()
        assertTrue(app.hand.visible)
        assertEquals(480 to 640, app.hand.imageWidth to app.hand.imageHeight)
        frames(20)
        assertEquals(0.5f, app.hand.values[0], 0.01f)
        assertEquals(0f, app.hand.values[1], 0.01f)
        assertEquals(0.5f, control("STRENGTH").output, 0.05f)
        assertEquals(HandTracker.CONNECTIONS.size / 2 + 1, drawOverlay().lines) // the skeleton and the index pinch
        HandLandmarker.shown = null
        cameraFrame()
        assertFalse(app.hand.visible)
        assertEquals(0.5f, app.hand.values[0], 0.01f)
        toggle("HAND")
        frames(10)
        assertEquals(0f, app.hand.blend)
    }

    @Test fun trackerHoldsASingleFarReadingAndLandsAConfirmedOne() {
        toggle("HAND")
        val bmp = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
        fun see(gap: Float) { HandLandmarker.shown = hand(gap); app.hand.process(bmp, 0); app.hand.tick(0.1f) }
        see(0.07f)
        see(0.12f) // pinch 0.5 to 1: a jump past the gate, held
        assertEquals(0.5f, app.hand.values[0], 0.001f)
        see(0.12f) // confirmed
        assertTrue(app.hand.values[0] > 0.52f)
    }

    @Test fun trackerAngleTakesTheShortestArc() {
        toggle("HAND")
        val bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        fun see(turns: Double) { HandLandmarker.shown = hand(0.07f, turns); app.hand.process(bmp, 0); app.hand.tick(0.1f) }
        see(0.45)
        assertEquals(0.45f, app.hand.angleTurns, 0.001f)
        see(-0.45) // a tenth of a turn on through the half-turn, not 0.9 back
        assertTrue(abs(app.hand.angleTurns) > 0.46f)
    }

    @Test fun controlsClampButZoomWraps() {
        for (n in listOf("STRENGTH", "ZOOM")) control(n).apply { value = 800; rate = 1000; depth = 500; smoothing = 0 }
        frames(2) // the LFO at its peak: 0.8 + 0.5
        assertEquals(1f, control("STRENGTH").output, 0.001f)
        assertEquals(0.3f, control("ZOOM").output, 0.001f)
    }

    @Test fun faceTrackingReadsTiltDistanceAndMouth() {
        control("ZOOM").faceAmount[FaceTracker.MOUTH] = 1000
        toggle("FACE")
        // A level face half the frame wide, with a mouth 0.42 of its width.
        val mesh = MutableList(FaceTracker.MESH_POINTS) { lm(0.5f, 0.5f) }
        mesh[33] = lm(0.4f, 0.4f); mesh[263] = lm(0.6f, 0.4f)
        mesh[234] = lm(0.25f, 0.5f); mesh[454] = lm(0.75f, 0.5f)
        mesh[61] = lm(0.395f, 0.7f); mesh[291] = lm(0.605f, 0.7f)
        FaceLandmarker.shown = FaceLandmarkerResult(listOf(mesh))
        cameraFrame()
        assertTrue(app.face.visible)
        frames(20)
        assertEquals(0.5f, app.face.values[FaceTracker.ROT], 0.01f)
        assertEquals(0.5f, app.face.values[FaceTracker.MOUTH], 0.01f)
        assertEquals((1 / 0.5f - 1 / 0.7f) / (1 / 0.12f - 1 / 0.7f), app.face.values[FaceTracker.DIST], 0.01f)
        assertEquals(0.5f, control("ZOOM").output, 0.05f)
    }

    @Test fun gyroModulatesMappedParametersBySignAndShowsItsBars() {
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sm).addSensor(rotation); shadowOf(sm).addSensor(accel)
        control("LOOK X").sensorAmounts[5] = 1000
        control("LOOK Y").sensorAmounts[5] = 0
        toggle("GYRO")
        fun send(s: Sensor, vararg v: Float) = shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, v).build())
        send(rotation, 0f, 0f, 0f, 1f)
        send(accel, 0f, 9.81f, 0f)
        // An eighth of a turn about the screen's axis, and half a g more on Y.
        send(rotation, 0f, 0f, sin(Math.PI / 8).toFloat(), cos(Math.PI / 8).toFloat())
        send(accel, 0f, 9.81f + 4.9f, 0f)
        assertEquals(0.25f, abs(app.sensors.relative(5)), 0.01f)
        assertEquals(0.5f, app.sensors.relative(1), 0.01f)
        frames(10)
        val x = control("LOOK X").output; val y = control("LOOK Y").output
        assertTrue(abs(x) > 0.1f)
        assertEquals(-x, y, 0.01f)
        assertEquals(1, drawOverlay().bars)
        toggle("GYRO")
        assertFalse(shadowOf(sm).hasListener(app.sensors))
    }

    @Test fun parameterMenuMapsHandValuesInPlaceOfTheOverlayHint() {
        toggle("HAND")
        assertEquals(listOf("HAND ON  ·  nothing mapped (parameter menu → HAND)"), drawOverlay().texts)
        withText("STRENGTH").parent.let { (it as View).performLongClick() }
        val menu = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("STRENGTH", shadowOf(menu).title)
        val index = withText("INDEX", menu.window!!.decorView)
        ((index.parent as ViewGroup).getChildAt(1) as SeekBar).progress = 700
        assertEquals(700, control("STRENGTH").handAmount[0])
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        val drawn = drawOverlay()
        assertEquals(emptyList<String>() to 1, drawn.texts to drawn.bars)
    }

    @Test fun stateSurvivesAPauseAndANewStart() {
        button("↔")
        fader("SCALE").progress = 600
        control("ZOOM").handAmount[HandTracker.DIST] = 300
        controller.pause().stop().destroy()
        launch()
        assertEquals(-1f, app.renderer.channel.userFlipX)
        assertEquals(600, fader("SCALE").progress)
        assertEquals(300, control("ZOOM").handAmount[HandTracker.DIST])
    }

    @Test fun aStoredPresetWithoutControlsLeavesTheDefaults() {
        controller.pause().stop().destroy()
        app.getPreferences(Activity.MODE_PRIVATE).edit().putString("preset", """{"flipX":-1}""").commit()
        launch()
        assertEquals(1f, app.renderer.channel.userFlipX)
        assertEquals(143, control("SCALE").value)
    }
}
