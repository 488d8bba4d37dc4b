package com.alvelix.transfer

import android.Manifest
import android.content.Intent
import android.hardware.Camera
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera

/** The app as a person starts it: home, tabs and back, the deep link, help, and QR pairing. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppShellTest.OpenedCamera::class])
class AppShellTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val ui get() = rule.activity.vm.ui.value

    /** Robolectric's camera, remembering the one whose preview runs. */
    @Implements(Camera::class)
    class OpenedCamera : ShadowCamera() {
        @field:RealObject lateinit var real: Camera
        /**
         * last is static and shared across tests, and it is set only after the real preview has
         * started.
         */
        @Implementation override fun startPreview() { super.startPreview(); last = real }
        companion object { var last: Camera? = null }
    }

    /**
     * Unlike waitFor, this idles through the Compose rule, polling every 50 ms for at most 20
     * seconds.
     */
    private fun idleUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            rule.waitForIdle()
            Thread.sleep(50)
        }
    }

    @Test
    fun homeTabsAndBack() {
        rule.onNodeWithText("最近接收").assertExists()
        // With the clock paused, advancing 80 ms stops the tab change partway.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("社区").performClick()
        rule.mainClock.advanceTimeBy(80)
        // halfway through the change the old screen is still on its way out
        rule.onNodeWithText("最近接收").assertExists()
        rule.mainClock.autoAdvance = true
        rule.waitForIdle()
        rule.onNodeWithText("最近接收").assertDoesNotExist()
        assertEquals(Screen.COMMUNITY, ui.screen)
        rule.onNodeWithText("我的").performClick()
        rule.waitForIdle()
        assertEquals(Screen.MINE, ui.screen)
        // Back from the Mine tab returns to Home, not to the Community tab visited before it.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertEquals(Screen.HOME, ui.screen)
        rule.onNodeWithText("发送").assertExists()
    }

    @Test
    fun deepLinkPrefillsAndConnects() {
        val launch = rule.activity.intent
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("beam://x?code=1234"))
        // onNewIntent is not public, so it is invoked reflectively on the UI thread to deliver the
        // link to the running activity.
        val onNewIntent = MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
        rule.runOnUiThread { onNewIntent.invoke(rule.activity, link) }
        idleUntil("the code went to the server") { ui.transferFinished }
        assertEquals("1234", ui.prefillCode)
        assertEquals("配对码不存在或已过期", ui.error)
        closeErrorDialog()
        rule.activity.intent = launch   // ActivityScenario finds its activity by the launch intent
    }

    /** An open dialog keeps Robolectric from closing the activity. */
    private fun closeErrorDialog() {
        rule.onNodeWithText("知道了").performClick()
        rule.waitForIdle()
    }

    @Test
    fun helpJumpNavigates() {
        rule.onNodeWithText("使用帮助").performClick()
        // The entry may lie below the visible area, so it is scrolled into view before the click.
        rule.onNodeWithText("网络诊断").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(Screen.DIAG, ui.screen)
    }

    @Test
    fun scannedQrConnects() {
        // With CAMERA already granted, the scan screen can open the camera without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithText("扫码").performClick()
        idleUntil("the camera preview") { OpenedCamera.last != null }
        // a 640×480 NV21 preview frame: the QR in the luminance plane, grey chroma
        val qr = QRCodeWriter().encode("beam://x?code=4321", BarcodeFormat.QR_CODE, 400, 400)
        // NV21 holds a full luminance plane followed by half as many chroma bytes, hence 640 × 480
        // × 3 / 2; -1 is white luma and -128 is neutral chroma.
        val frame = ByteArray(640 * 480 * 3 / 2) { if (it < 640 * 480) -1 else -128 }
        // Dark modules are written as 0, with the 400×400 code centred: (640 − 400) / 2 = 120
        // across and (480 − 400) / 2 = 40 down.
        for (y in 0 until 400) for (x in 0 until 400) if (qr[x, y]) frame[(y + 40) * 640 + x + 120] = 0
        rule.runOnUiThread { Shadow.extract<ShadowCamera>(OpenedCamera.last).invokePreviewCallback(frame) }
        idleUntil("the scanned code connected") { ui.transferFinished }
        assertEquals("4321", ui.prefillCode)
        // After a decode, scanning switches off and the code is prefilled just as with the deep
        // link.
        assertEquals(false, ui.scanning)
        closeErrorDialog()
    }
}
