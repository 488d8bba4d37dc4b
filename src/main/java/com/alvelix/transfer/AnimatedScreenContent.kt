/*
 * Picks the composable for the given Screen and passes it the current UiState and the activity's
 * view model. The screen comes in as a parameter rather than being read from ui.value, and the
 * AnimatedContentScope receiver means it is called from inside an AnimatedContent block.
 */
package com.alvelix.transfer

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun AnimatedContentScope.AnimatedScreenContent(activity: MainActivity, ui: State<UiState>, showHelp: MutableState<Boolean>, screen: Screen) {
    when (screen) {
        // Only HOME and MINE take a trailing callback, which sets the shared showHelp flag to
        // true; nothing in this function clears it.
        Screen.HOME -> HomeScreen(ui.value, activity.vm) { showHelp.value = true }
        Screen.SEND -> SendScreen(ui.value, activity.vm)
        Screen.RECEIVE -> ReceiveScreen(ui.value, activity.vm)
        Screen.TRANSFER -> TransferScreen(ui.value, activity.vm)
        Screen.RECORDS -> RecordsScreen(ui.value, activity.vm)
        Screen.COMMUNITY -> CommunityScreen(ui.value, activity.vm)
        Screen.DIAG -> DiagScreen(ui.value, activity.vm)
        Screen.MINE -> MineScreen(ui.value, activity.vm) { showHelp.value = true }
        Screen.POSTS -> PostsScreen(ui.value, activity.vm)
        Screen.FILES -> FilesScreen(ui.value, activity.vm)
        Screen.DOWNLOADS -> DownloadedScreen(ui.value, activity.vm)
    }
}
