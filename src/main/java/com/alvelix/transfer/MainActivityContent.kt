/*
 * Renders the main screen from the view model's UI state, collected only while the lifecycle is
 * active, and layers dialogs over it. Back presses pop the back stack first, and only when it is
 * empty do they send the community or mine tabs home. Each dialog shows only while its field in
 * the state is set, and dismissing it calls back into the view model.
 */
package com.alvelix.transfer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle

internal class MainActivityContent(private val activity: MainActivity) {
    @Composable operator fun invoke() {
        val ui = activity.vm.ui.collectAsStateWithLifecycle()
        // Banner text and help visibility live only in this composition, and remember keeps them
        // across recompositions.
        val banner = remember { mutableStateOf<String?>(null) }
        val showHelp = remember { mutableStateOf(false) }
        // Enabled only while the stack has entries. When neither handler is enabled, back falls
        // through to the system's default handling.
        BackHandler(ui.value.backStack.isNotEmpty()) { activity.vm.goBack() }
        // On a secondary tab with nothing left to pop, back returns to the home tab
        BackHandler(ui.value.backStack.isEmpty() && (ui.value.screen == Screen.COMMUNITY || ui.value.screen == Screen.MINE)) { activity.vm.showTab(Screen.HOME) }
        showNoticeBanner(activity, ui, banner)
        hideNoticeBanner(banner)
        Surface(Modifier.fillMaxSize(), color = Color.Transparent, contentColor = Color(0xFFE8F3FA)) { OnCreateContent(ui, activity, showHelp, banner).Content() }
        val peer = ui.value.request
        if (peer != null) BeamDialog({ activity.vm.reject() }) { with(PeerConnectDialogContent(peer, activity)) { invoke() } }
        if (ui.value.scanning) ScanDialog({ activity.vm.scanResult(it) }, { activity.vm.closeScan() })
        val err = ui.value.error
        if (err != null) BeamDialog({ activity.vm.clearError() }) { ErrorContent(err, activity) }
        ui.value.update?.let { update ->
            val pg = ui.value.updateProgress
            BeamDialog({ activity.vm.laterUpdate() }) { UpdateDialogContent(pg, update, activity) }
        }
        // The help dialog closes by resetting the local flag rather than through the view model.
        if (showHelp.value) HelpDialog(activity.vm) { showHelp.value = false }
    }
}
