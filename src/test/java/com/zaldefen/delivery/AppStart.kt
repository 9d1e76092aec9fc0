/*
 * Boots the app the way the launcher would, against a local FleetPanel, lets its startup work run,
 * and saves a picture of the first screen.
 */
package com.zaldefen.delivery

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fleetpanel.FleetPanel
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app on its host, Robolectric, as Android does: the application and the launcher
 * activity come from the manifest, and the panel setting points at the fleet panel stand-in,
 * started here with its data file. What the screen shows is left in target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // Port 0 lets the system pick a free port, and panel.port reads back the one actually
        // bound.
        val panel = FleetPanel(File("stubs/fleet-panel.json"), 0)
        // This must be set before the activity is built, because the app takes the panel address
        // from this property.
        System.setProperty("fleet.baseUrl", "http://127.0.0.1:${panel.port}/")
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        // Thirty rounds of 50 ms real sleep plus 100 ms of looper time, about 1.5 s and 3 s in
        // all, give replies from other threads time to arrive and be posted to the main thread.
        repeat(30) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val view = activity.window.decorView
        // The decor view already has its size from setup(), so the bitmap matches the laid-out
        // window.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${app.javaClass.simpleName} started ${launcher.simpleName}; screen: ${out.absolutePath}")
        panel.stop()
    }
}
