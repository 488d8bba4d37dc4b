package com.alvelix.transfer

import androidx.compose.foundation.layout.Column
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
import com.alvelix.transfer.core.NatReport

// 网络诊断：测本机 NAT 类型，并对照对方的类型预测能否直连。
@Composable
fun DiagScreen(ui: UiState, vm: BeamViewModel) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 14.dp)
    ) {
        ScreenHeader("网络诊断") { vm.goBack() }
        Spacer(Modifier.height(12.dp))
        GradientButton(if (ui.natBusy) "检测中…" else "开始检测", Modifier.fillMaxWidth(), !ui.natBusy) {
            vm.diagnose()
        }
        val nat = ui.nat
        if (nat != null) {
            Spacer(Modifier.height(14.dp))
            GlowPanel(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(nat.label, color = Color(0xFFEAF7FF), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text(nat.kind, color = BeamCyan, fontSize = 11.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("难度 ${nat.difficulty}", color = Color(0xFFA8BECC), fontSize = 12.sp)
                    Text(nat.advice, color = Color(0xFFE8F3FA), fontSize = 12.sp, lineHeight = 18.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("公网地址 ${nat.publicIp}:${nat.publicPort}", color = Color(0xFF9FB6C6), fontSize = 11.5.sp)
                    Text("延迟 ${nat.rttMs} ms", color = Color(0xFF9FB6C6), fontSize = 11.5.sp)
                    if (ui.peerNatKind.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(NatReport.predict(nat.kind, ui.peerNatKind).second, color = BeamAmber, fontSize = 12.sp)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Text("检测步骤", color = Color(0xFFA8BECC), fontSize = 11.sp)
            nat.steps.forEach { s ->
                Text("· $s", modifier = Modifier.padding(top = 4.dp), color = Color(0xFF9FB6C6), fontSize = 11.sp)
            }
        }
    }
}
