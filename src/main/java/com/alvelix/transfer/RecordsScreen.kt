package com.alvelix.transfer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 传输记录：打开、再发（content:// 记录）、清空。
@Composable
fun RecordsScreen(ui: UiState, vm: BeamViewModel) {
    ListPage("传输记录", vm, ui.records.isEmpty(), "还没有记录", onClear = vm::clearRecords) {
        ui.records.forEach { r ->
            val sub = "${humanSize(r.size)} · ${if (r.ok) "成功" else "失败"} · ${r.route} · ${relTime(r.time)}"
            val resend = if (r.path.startsWith("content://")) ({ vm.resend(r.name, r.path) }) else null
            ListRow(r.name, sub, "再发", resend) { vm.openFile(r.path, r.name) }
        }
    }
}

// 已接收的文件
@Composable
fun FilesScreen(ui: UiState, vm: BeamViewModel) {
    ListPage("已接收的文件", vm, ui.saved.isEmpty(), "还没有文件") {
        ui.saved.forEach { f -> ListRow(f.name, humanSize(f.size)) { vm.openFile(f.uri, f.name) } }
    }
}

// 社区下载的文件
@Composable
fun DownloadedScreen(ui: UiState, vm: BeamViewModel) {
    ListPage("社区下载", vm, ui.downloaded.isEmpty(), "还没有下载") {
        ui.downloaded.forEach { d ->
            ListRow(d.name, "${humanSize(d.size)} · ${relTime(d.time)}", "移除", { vm.removeDownloaded(d.id) }) {
                vm.openFile(d.uri, d.name)
            }
        }
    }
}

// 标题 + 空提示，或一块列表面板（可带清空）
@Composable
private fun ListPage(
    title: String,
    vm: BeamViewModel,
    empty: Boolean,
    emptyText: String,
    onClear: (() -> Unit)? = null,
    rows: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 14.dp)
    ) {
        ScreenHeader(title) { vm.goBack() }
        Spacer(Modifier.height(14.dp))
        if (empty) {
            Text(emptyText, color = Color(0xFF9FB6C6), fontSize = 12.sp)
        } else {
            GlowPanel(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), content = rows)
            }
            // 清空只在有内容时显示
            if (onClear != null) {
                Spacer(Modifier.height(14.dp))
                GhostButton("清空", Modifier.fillMaxWidth(), onClick = onClear)
            }
        }
    }
}

// 一行：点行打开；右侧可有一个独立的小操作
@Composable
private fun ListRow(name: String, sub: String, action: String = "", onAction: (() -> Unit)? = null, onOpen: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onOpen).padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(name, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(sub, color = Color(0xFF8CA3B4), fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (onAction != null) {
            Spacer(Modifier.width(10.dp))
            Text(
                action,
                Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onAction).padding(horizontal = 4.dp, vertical = 2.dp),
                color = BeamAmber,
                fontSize = 10.5.sp
            )
        }
    }
}
