package com.alvelix.transfer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

// 传输页：进度、当前文件、线路、状态；结束后"完成"，成功时撒彩纸。
@Composable
fun TransferScreen(ui: UiState, vm: BeamViewModel) {
    val done = ui.transferFinished
    val ok = done && ui.message != null   // finish() puts the result in message on success, in error on failure
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 14.dp)
        ) {
            Text(
                when { !done -> "正在传输"; ok -> "传输完成"; else -> "传输失败" },
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            if (ui.route.isNotBlank()) Text(ui.route, color = Color(0xFF9FB6C6), fontSize = 11.sp)
            Spacer(Modifier.height(14.dp))
            GlowPanel(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    if (ui.fileTotal > 0) {
                        Text(
                            "第 ${ui.fileIndex + 1}/${ui.fileTotal} 个 · ${ui.fileName}",
                            fontSize = 12.5.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    ui.status?.let { Text(it, color = BeamAmber, fontSize = 11.5.sp) }
                    ui.progress?.let { p ->
                        Spacer(Modifier.height(10.dp))
                        LinearProgressIndicator(
                            progress = { if (p.total > 0) (p.current.toFloat() / p.total).coerceIn(0f, 1f) else 0f },
                            modifier = Modifier.fillMaxWidth(),
                            color = BeamCyan,
                            trackColor = Color.White.copy(alpha = 0.08f)
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "${humanSize(p.current)} / ${humanSize(p.total)} · ${humanSize(p.speed)}/s",
                            color = Color(0xFF9FB6C6),
                            fontSize = 10.5.sp
                        )
                    }
                    (ui.message ?: ui.error)?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, color = Color(0xFFE8F3FA), fontSize = 12.sp)
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            if (done) {
                GradientButton("完成", Modifier.fillMaxWidth()) { vm.showTab(Screen.HOME) }
            } else {
                GhostButton("取消", Modifier.fillMaxWidth()) { vm.cancel() }
            }
        }
        if (ok) Confetti()
    }
}

// 一次彩纸：约 40 片从顶部中间向下散开、下落、旋转并淡出
@Composable
internal fun Confetti() {
    val parts = remember {
        val colors = listOf(BeamCyan, BeamViolet, BeamAmber)
        List(40) { i ->
            ConfettiPart(
                angle = 20f + Random.nextFloat() * 140f,   // 向下的扇形
                speed = 0.3f + Random.nextFloat() * 0.6f,
                color = colors[i % colors.size],
                size = 5f + Random.nextFloat() * 5f,
                spin = Random.nextFloat() * 720f - 360f,
            )
        }
    }
    val t = remember { Animatable(0f) }
    LaunchedEffect(Unit) { t.animateTo(1f, tween(2400, easing = LinearEasing)) }
    Canvas(Modifier.fillMaxSize()) {
        val k = t.value
        if (k >= 1f) return@Canvas
        parts.forEach { p ->
            val a = Math.toRadians(p.angle.toDouble())
            val d = p.speed * k * size.height
            val x = size.width / 2 + cos(a).toFloat() * d
            val y = sin(a).toFloat() * d + k * k * size.height * 0.4f
            val s = p.size.dp.toPx()
            rotate(p.spin * k, Offset(x, y)) {
                drawRect(p.color.copy(alpha = 1f - k), Offset(x - s / 2, y - s / 4), Size(s, s / 2))
            }
        }
    }
}
