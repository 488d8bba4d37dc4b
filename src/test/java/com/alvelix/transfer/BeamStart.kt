package com.alvelix.transfer

import android.os.Looper
import com.alvelix.transfer.stub.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: the server stand-in runs beside the app, BeamServer points at it, and MainActivity is
 * launched under Robolectric. Prints the texts on the screen and saves target/start.png.
 *   mvn -B test -Dtest=BeamStart   (surefire runs it inside the LAN stand-in)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class BeamStart {
    @Test
    fun start() {
        StubServer().start().use { server ->
            server.pointApp()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            println("=== Beam on ${server.httpPort} ===")
            ScreenDump.texts(activity).forEach(::println)
            println("=== saved " + ScreenDump.png(activity, File("target/start.png")) + " ===")
        }
    }
}
