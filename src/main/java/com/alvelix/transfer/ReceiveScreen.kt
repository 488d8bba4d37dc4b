package com.alvelix.transfer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 接收页：附近的发送方、配对码连接、扫码。
@Composable
fun ReceiveScreen(ui: UiState, vm: BeamViewModel) {
    // 只在本页可见时监听局域网邀请
    DisposableEffect(Unit) {
        vm.startDiscovery()
        onDispose { vm.stopDiscovery() }
    }
    val code = remember(ui.prefillCode) { mutableStateOf(ui.prefillCode) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 14.dp)
    ) {
        ScreenHeader("接收文件") { vm.goBack() }
        Spacer(Modifier.height(14.dp))
        Text("附近的设备", color = Color(0xFFA8BECC), fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        GlowPanel(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
                if (ui.peers.isEmpty()) {
                    Text("正在寻找附近的发送方…", Modifier.padding(vertical = 7.dp), color = Color(0xFF9FB6C6), fontSize = 12.sp)
                }
                ui.peers.forEach { p ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .clickable { vm.startReceiveLan(p) }.padding(vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(p.name, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(
                                "${p.fileCount} 个文件 · ${humanSize(p.totalBytes)}",
                                color = Color(0xFF9FB6C6),
                                fontSize = 10.5.sp
                            )
                        }
                        Text(p.code, color = BeamCyan, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        Text("输入配对码", color = Color(0xFFA8BECC), fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        // 只收数字，最多 4 位
        AuthField(code.value, "4 位配对码", false) { v ->
            if (v.length <= 4 && v.all(Char::isDigit)) code.value = v
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            GhostButton("扫码", Modifier.weight(1f)) { vm.openScan() }
            GradientButton("连接", Modifier.weight(1.4f), code.value.length == 4) { vm.connect(code.value) }
        }
        if (ui.hint.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(ui.hint, color = BeamAmber, fontSize = 11.5.sp)
        }
    }
}
