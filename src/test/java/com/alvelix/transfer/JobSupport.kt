package com.alvelix.transfer

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.alvelix.transfer.core.OutFile
import com.alvelix.transfer.stub.StubServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import kotlin.random.Random

/** A fresh server stand-in for each test, with the app pointed at it. */
class StubRule : ExternalResource() {
    lateinit var server: StubServer
    override fun before() {
        server = StubServer().start().also { it.pointApp() }
        // FileProvider keeps its roots in a static cache, but Robolectric gives every test new folders
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
    override fun after() = server.close()
}

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper (and its clock) until [cond] holds. */
fun waitFor(what: String, ms: Long = 30_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** A file of random bytes, handed out as the app's OutFile. */
fun randomFile(dir: File, name: String, size: Int): File =
    File(dir, name).apply { parentFile?.mkdirs(); writeBytes(Random(size + name.length).nextBytes(size)) }

fun File.out() = OutFile(Uri.fromFile(this), name, length())

/** The bytes of a file the app saved (a FileProvider content uri). */
fun savedBytes(uri: String): ByteArray = app.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() }
