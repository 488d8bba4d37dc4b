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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 我的：账号卡、改名、各入口、缓存、更新、帮助、退出登录。
@Composable
fun MineScreen(ui: UiState, vm: BeamViewModel, onHelp: () -> Unit) {
    val draft = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf(false) }
    val registerMode = remember { mutableStateOf(false) }
    val nameInput = remember { mutableStateOf("") }
    val passInput = remember { mutableStateOf("") }
    val since = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(epochMillis(ui.account.since)))
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 14.dp)
    ) {
        Text("我的", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        GlowPanel(Modifier.fillMaxWidth()) {
            MineScreenContent(ui, draft, since, editing, vm, registerMode, nameInput, passInput)
        }
        ui.message?.let {
            Text(it, modifier = Modifier.padding(top = 8.dp), color = BeamCyan, fontSize = 11.5.sp)
        }
        Spacer(Modifier.height(14.dp))
        GlowPanel(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
                MineEntry("我的发布") { vm.navigate(Screen.POSTS) }
                MineEntry("已接收的文件") { vm.navigate(Screen.FILES) }
                MineEntry("社区下载") { vm.navigate(Screen.DOWNLOADS) }
                MineEntry("网络诊断") { vm.navigate(Screen.DIAG) }
                MineEntry("传输记录") { vm.openRecords() }
                MineEntry("缓存 ${ui.cacheSize}", "清理") { vm.clearCacheNow() }
                MineEntry("检查更新", "当前 v" + BuildConfig.VERSION_NAME) { vm.checkUpdate() }
                MineEntry("使用帮助") { onHelp() }
            }
        }
        if (ui.account.signedIn) {
            Spacer(Modifier.height(16.dp))
            GhostButton("退出登录", Modifier.fillMaxWidth()) { vm.logout() }
        }
    }
    if (editing.value) {
        BeamDialog(onDismiss = { editing.value = false }) {
            Text("修改昵称", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(14.dp))
            AuthField(draft.value, "昵称（2–16 个字）", false) { if (it.length <= 16) draft.value = it }
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GhostButton("取消", Modifier.weight(1f)) { editing.value = false }
                GradientButton("保存", Modifier.weight(1.4f)) {
                    vm.renameAccount(draft.value)
                    editing.value = false
                }
            }
        }
    }
}

// 一行入口：左边名称，右边提示（默认 ›），整行可点
@Composable
private fun MineEntry(label: String, trailing: String = "›", onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f), color = Color(0xFFE8F3FA), fontSize = 13.sp)
        Text(trailing, color = BeamCyan, fontSize = 11.sp)
    }
}
