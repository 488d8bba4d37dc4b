package com.alvelix.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 首页：发送、接收、扫码、发到电脑、帮助，以及"最近接收"卡。
@Composable
fun HomeScreen(ui: UiState, vm: BeamViewModel, onHelp: () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 14.dp)
    ) {
        Text("Beam 快传", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text("同一 Wi-Fi 下互传文件，也能发到电脑", color = Color(0xFF9FB6C6), fontSize = 11.sp)
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            GradientButton("发送", Modifier.weight(1f)) { vm.openSend() }
            GradientButton("接收", Modifier.weight(1f)) { vm.navigate(Screen.RECEIVE) }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            GhostButton("扫码", Modifier.weight(1f)) { vm.openScan() }
            // openBeamPicker 自己会进入发送页并显示选择列表
            GhostButton("发到电脑", Modifier.weight(1f)) { vm.openBeamPicker() }
        }
        Spacer(Modifier.height(10.dp))
        GhostButton("使用帮助", Modifier.fillMaxWidth(), onClick = onHelp)
        Spacer(Modifier.height(18.dp))
        GlowPanel(Modifier.fillMaxWidth()) {
            RecentRecordsContent(ui.records.take(5), vm)
        }
    }
}
