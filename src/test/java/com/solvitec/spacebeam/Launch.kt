package com.solvitec.spacebeam

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start in Robolectric, its host here: grants the camera, starts MainActivity, plays the
 * GL host's part for a few frames and writes a picture of the window to target/launch.png.
 * Run it with `mvn -B test -Dtest=Launch`. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class Launch {
    @Test
    fun start() {
        // Granted before setup so the activity starts with the camera permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val renderer = activity.renderer
        // No GL thread drives the renderer here, so the test calls it in the host's order: surface
        // created, then changed, then frames.
        renderer.onSurfaceCreated(null, null)
        // This matches the qualifiers: at xxhdpi (3 px per dp), 360 x 640 dp is 1080 x 1920 px.
        renderer.onSurfaceChanged(null, 1080, 1920)
        repeat(5) { renderer.onDrawFrame(null) }
        val root = activity.window.decorView
        // createBitmap throws on a zero width or height, so this relies on setup() having laid out
        // the decor view.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/launch.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/launch.png (${root.width}x${root.height})")
    }
}
