/*
 * Shows the body of a dialog that asks whether to accept an incoming peer connection: a heading, a
 * glowing panel with the peer's details, and two buttons that hand the choice to the activity's
 * vm.
 */
package com.alvelix.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvelix.transfer.core.PeerInfo

internal class PeerConnectDialogContent(
    private val peer: PeerInfo,
    private val activity: MainActivity,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            text = "对方想连接你",
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(modifier = Modifier.height(14.dp))
        GlowPanel(
            modifier = Modifier.fillMaxWidth(),
            glowAlpha = 0.5f,
            content = {
                GlowPanelContent(peer)
            },
        )
        Spacer(modifier = Modifier.height(18.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Keyed on activity, the lambda stays the same across recompositions and is rebuilt
            // only for a new activity.
            val reject: () -> Unit = remember(activity) {
                { activity.vm.reject() }
            }
            GhostButton(
                text = "拒绝",
                modifier = Modifier.weight(1f),
                onClick = reject,
            )
            val accept: () -> Unit = remember(activity) {
                { activity.vm.accept() }
            }
            // Weights split the row after the 10 dp gap: accept gets 1.4/2.4, about 58 percent.
            GradientButton(
                text = "同意接收",
                modifier = Modifier.weight(1.4f),
                onClick = accept,
            )
        }
    }
}
