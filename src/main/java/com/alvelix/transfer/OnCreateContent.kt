/*
 * Puts the aurora layout inside AuroraBackground, passing the same four state holders straight
 * through.
 */
package com.alvelix.transfer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Places the main layout on the aurora background.

internal class OnCreateContent(
    private val uiState: State<UiState>,
    private val activity: MainActivity,
    private val showHelp: MutableState<Boolean>,
    private val banner: MutableState<String?>,
) {
    @Composable
    fun Content() {
        AuroraBackground {
            // with makes the new instance a receiver, which is what lets its member extension
            // Content be called here.
            with(OnCreateAuroraContent(uiState, activity, showHelp, banner)) {
                Content()
            }
        }
    }
}
