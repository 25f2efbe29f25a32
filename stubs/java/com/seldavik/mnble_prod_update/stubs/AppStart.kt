/*
 * The app's start here: Robolectric is its host (Android itself). It starts the stand-in release
 * server and the stand-in bridges, runs MainActivity with its periodic task for a few seconds,
 * prints the home screen's status line and writes a PNG of the screen. Not one of the tests: the
 * README's start command names it.
 */
package com.seldavik.mnble_prod_update.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seldavik.mnble_prod_update.activities.MainActivity
import com.seldavik.mnble_prod_update.ble.theBluetoothManager
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test fun start() {
        val server = ReleaseServerStandIn().start()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { SimulatedBridge.install(it, SimulatedBridge.sampleBridges()) }
            val end = System.currentTimeMillis() + (System.getProperty("mnble.run_seconds") ?: "8").toLong() * 1000
            while (System.currentTimeMillis() < end) {
                Thread.sleep(10)
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            }
            println("Status: " + theBluetoothManager.mainViewActivityString)
            scenario.onActivity { activity ->
                println("Packages in the files folder: " + activity.filesDir.list { _, name -> name.endsWith(".pkg") }!!.sorted())
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val png = File("target/app-start.png").absoluteFile
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen: $png")
            }
        }
        server.stop()
    }
}
