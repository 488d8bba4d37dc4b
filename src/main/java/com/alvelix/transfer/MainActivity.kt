package com.alvelix.transfer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {

    val vm: BeamViewModel by viewModels()

    /**
     * Registered as a property so it happens before the activity starts. The result is ignored, so
     * a denial changes nothing.
     */
    private val notifPerm = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> }

    override fun onStart() { super.onStart(); AppForeground.visible = true }
    override fun onStop() { AppForeground.visible = false; super.onStop() }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores this Intent so later reads of intent return the new link, not the launch one.
        setIntent(intent)
        handleExternalIntent(intent)
    }

    /**
     * A `beam://...?code=XXXX` deep link hands its 4-digit PIN to
     * `acceptDeepLink`. Without a `code` parameter, the first 4 digits in
     * the link are used. No link / no 4-digit code = no-op (the normal
     * launcher Intent also arrives here -- its data is null).
     */
    private fun handleExternalIntent(i: Intent?) {
        if (i == null) return
        if (i.action != Intent.ACTION_VIEW) return
        val d = i.data ?: return
        if (d.scheme != "beam") return
        val code = d.getQueryParameter("code") ?: Regex("\\d{4}").find(d.toString())?.value
        // A code parameter that isn't 4 characters is dropped. The digit search runs only when the
        // parameter is absent.
        if (code != null && code.length == 4) vm.acceptDeepLink(code)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A cold-start link arrives only here, and recreation repeats it with the same Intent.
        handleExternalIntent(intent)
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Android 13+: notification permission is requested at runtime.
            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            BeamTheme {
                MainActivityContent(this@MainActivity)()
            }
        }
    }
}
