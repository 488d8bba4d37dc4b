/*
 * Clears a non-null banner 2400 ms after it appears; a new value restarts the effect and its
 * timer.
 */
package com.alvelix.transfer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

@Composable
internal fun hideNoticeBanner(banner: MutableState<String?>) {
    LaunchedEffect(banner.value) {
        if (banner.value == null) return@LaunchedEffect
        delay(2400)
        banner.value = null
    }
}
