package com.norvibex.app

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.norvibex.stubs.VisionServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (see README), not a test: the real application and MainActivity on
 * Robolectric, with the AI stand-in running, and a PNG of the window at -Dstart.out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        hostStart(app)
        val server = VisionServer(setOf(KEY)).start()
        System.setProperty("norvibex.ai.url", server.url())
        println("AI stand-in at ${server.url()}, accepting the key $KEY")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File(System.getProperty("start.out") ?: "target/start.png").absoluteFile
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $out")
        server.stop()
    }
}
