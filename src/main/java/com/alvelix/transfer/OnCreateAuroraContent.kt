/*
 * Arranges the activity's visible layout as a column: a weighted box holding the current screen
 * with a banner laid over its bottom, then a tab bar beneath. The class only stores the shared UI
 * state, the activity, the help flag and the banner text. Content reads them during composition,
 * so a change to the screen or banner value recomposes the part that reads it.
 */
package com.alvelix.transfer

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Screen-transition container shared by every screen.
// - Enter: fade-in (280 ms) + gentle slide from below + tiny scale-up.
// - Exit: fade-out (150 ms) + slight upward slide.

internal class OnCreateAuroraContent(
    private val uiState: State<UiState>,
    private val activity: MainActivity,
    private val showHelp: MutableState<Boolean>,
    private val banner: MutableState<String?>,
) {
    /**
     * Being a BoxScope extension declared inside the class, it can only be called where both an
     * instance and a BoxScope are in scope as receivers.
     */
    @Composable
    fun BoxScope.Content() {
        // systemBarsPadding keeps both the screen area and the tab bar clear of the status and
        // navigation bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding(),
        ) {
            // Screen content fills the area above the bottom bar; the banner
            // is anchored to the bottom of that area.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Reading uiState.value here ties this box to state changes, so a new screen
                // becomes the next AnimatedContent target.
                val s = uiState.value.screen
                // Slide offsets come from the content height with integer division: at 1400 px the
                // new screen starts 100 px lower and the old one moves up 77 px. The lambda
                // renders target, not s, so the outgoing screen keeps its own content while it
                // exits.
                AnimatedContent(
                    targetState = s,
                    transitionSpec = {
                        (
                            fadeIn(animationSpec = tween(280)) +
                                slideInVertically { h -> h / 14 } +
                                scaleIn(initialScale = 0.985f)
                            ) togetherWith (
                            fadeOut(animationSpec = tween(150)) +
                                slideOutVertically { h -> -h / 18 }
                            )
                    },
                    label = "screen",
                ) { target ->
                    AnimatedScreenContent(activity, uiState, showHelp, target)
                }
                // Placed after AnimatedContent in the same Box, so it draws above the screen
                // content.
                BannerHost(
                    banner.value,
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 22.dp),
                )
            }
            // Only the main tabs (Home / Community / Mine) show the bottom bar.
            AnimatedVisibility(
                visible = uiState.value.screen == Screen.HOME
                    || uiState.value.screen == Screen.COMMUNITY
                    || uiState.value.screen == Screen.MINE,
                enter = fadeIn(tween(180)),
                exit = fadeOut(tween(120)),
            ) {
                // When this bar fades out and leaves composition, the weighted box above takes
                // over its height.
                AnimatedTabBar(activity, uiState)
            }
        }
    }
}
