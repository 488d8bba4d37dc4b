/*
 * Moves each new UiState notice into the banner state, then clears it in the view model.
 */
package com.alvelix.transfer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun showNoticeBanner(
    activity: MainActivity,
    ui: State<UiState>,
    banner: MutableState<String?>
) {
    LaunchedEffect(ui.value.notice) {
        // After clearNotice the key becomes null, so the relaunched effect stops here.
        val n = ui.value.notice ?: return@LaunchedEffect
        banner.value = n
        activity.vm.clearNotice()
    }
}
