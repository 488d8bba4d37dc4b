/*
 * Renders BeamTabBar with the current screen and sends tab taps to the view model's showTab.
 */
package com.alvelix.transfer

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
internal fun AnimatedVisibilityScope.AnimatedTabBar(activity: MainActivity, ui: State<UiState>) {
    val screen = ui.value.screen
    // Keyed on activity, so the same lambda survives recompositions; its own screen parameter
    // shadows the outer val.
    val onTab = remember(activity) { { screen: Screen -> activity.vm.showTab(screen) } }
    BeamTabBar(screen, onTab)
}
