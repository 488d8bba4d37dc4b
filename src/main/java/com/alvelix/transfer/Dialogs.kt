package com.alvelix.transfer

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat

/** 对话框底板：圆角深色面板，内容用浅色字 */
@Composable
private fun DialogPanel(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = PanelColor,
        contentColor = Color(0xFFE8F3FA),
        border = BorderStroke(1.dp, BeamCyan.copy(alpha = 0.25f)),
        content = content,
    )
}

/** 通用对话框：内容排在一个 Column 里 */
@Composable
internal fun BeamDialog(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        DialogPanel { Column(Modifier.padding(20.dp), content = content) }
    }
}

/** 错误提示：标题、内容、"知道了" */
@Composable
internal fun ColumnScope.ErrorContent(err: String, activity: MainActivity) {
    Text("提示", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(10.dp))
    Text(err, color = Color(0xFFDCEAF3), fontSize = 13.sp, lineHeight = 19.sp)
    Spacer(Modifier.height(18.dp))
    GradientButton("知道了", Modifier.fillMaxWidth()) { activity.vm.clearError() }
}

/** 使用帮助：每个栏目有说明、步骤和一个跳转按钮 */
@Composable
internal fun HelpDialog(vm: BeamViewModel, onDismiss: () -> Unit) {
    val topics = listOf(
        HelpTopic(
            "发送文件", "选好文件后给对方一个 4 位码，同一 Wi-Fi 或不同网络都能发。", "手机 → 手机",
            BeamCyan, { Text("↑", fontSize = 18.sp, fontWeight = FontWeight.Bold) },
            listOf(
                "选择" to "点「发送」，选文件、文件夹或应用",
                "给码" to "把屏幕上的 4 位码或二维码给对方",
                "同意" to "对方连上后，在弹窗里点「同意接收」开始传输",
            ),
            "去发送", { it.openSend() },
        ),
        HelpTopic(
            "接收文件", "附近正在发送的设备会自动出现；也可以输入 4 位码或扫码。", "附近 / 输码 / 扫码",
            BeamViolet, { Text("↓", fontSize = 18.sp, fontWeight = FontWeight.Bold) },
            listOf(
                "附近" to "在附近的设备里点对方",
                "输码" to "输入对方屏幕上的 4 位码",
                "扫码" to "点「扫码」，对准对方屏幕上的二维码",
            ),
            "去接收", { it.navigate(Screen.RECEIVE) },
        ),
        HelpTopic(
            "跨网传输", "不在同一网络时经服务器配对，先尝试直连，打不通就走云端中转。", "直连 / 中转",
            BeamAmber, { Text("⇄", fontSize = 18.sp, fontWeight = FontWeight.Bold) },
            listOf(
                "直连" to "双方网络允许时走「跨网直连」，速度最快",
                "中转" to "直连失败会自动改走「云端中转」",
                "诊断" to "在网络诊断里查看本机网络类型和建议",
            ),
            "网络诊断", { it.navigate(Screen.DIAG) },
        ),
        HelpTopic(
            "社区", "浏览、搜索和下载大家分享的文件与应用；登录后也能上传。", "分享 / 下载",
            BeamCyan, { Text("◎", fontSize = 18.sp, fontWeight = FontWeight.Bold) },
            listOf(
                "浏览" to "按分类、最新或最热查看",
                "下载" to "点条目下载，下载过的在「我的」里",
                "上传" to "登录后上传文件或应用，审核通过后上架",
            ),
            "去社区", { it.showTab(Screen.COMMUNITY) },
        ),
    )
    BeamDialog(onDismiss) {
        Text("使用帮助", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
            topics.forEach { t ->
                GlowPanel(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CompositionLocalProvider(LocalContentColor provides t.accent) { t.icon() }
                            Spacer(Modifier.width(8.dp))
                            Text(t.title, modifier = Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text(t.sub, color = t.accent, fontSize = 10.5.sp)
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(t.desc, color = Color(0xFFA8BECC), fontSize = 11.5.sp, lineHeight = 17.sp)
                        Spacer(Modifier.height(8.dp))
                        t.steps.forEach { (label, text) ->
                            Row(Modifier.padding(vertical = 3.dp)) {
                                Text(label, modifier = Modifier.width(36.dp), color = t.accent, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                                Text(text, color = Color(0xFFDCEAF3), fontSize = 11.5.sp, lineHeight = 17.sp)
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        GradientButton(t.jumpLabel, Modifier.fillMaxWidth()) {
                            t.jump(vm)
                            onDismiss()
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
        }
        GhostButton("关闭", Modifier.fillMaxWidth(), onClick = onDismiss)
    }
}

/** 扫码对话框：持有相机权限、手电筒、已识别三个状态，界面由 ScanDialogContent 画 */
@Composable
internal fun ScanDialog(onResult: (String) -> Unit, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val granted = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val torch = remember { mutableStateOf(false) }
    val handled = remember { mutableStateOf(false) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted.value = it }
    // Asked once when the dialog opens; a denial leaves the notice in place.
    LaunchedEffect(Unit) { if (!granted.value) ask.launch(Manifest.permission.CAMERA) }
    Dialog(onDismissRequest = onDismiss) {
        DialogPanel { ScanDialogContent(onDismiss, onResult, granted, torch, handled)() }
    }
}
