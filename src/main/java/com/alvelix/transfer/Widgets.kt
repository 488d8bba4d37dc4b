package com.alvelix.transfer

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvelix.transfer.core.PeerInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 主按钮：青→紫渐变，深色文字；不可用时整体变暗 */
@Composable
internal fun GradientButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.4f)
            .clip(RoundedCornerShape(14.dp))
            .background(Brush.horizontalGradient(listOf(BeamCyan, BeamViolet)))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color(0xFF06121A), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 次按钮：透明底 + 细边框 */
@Composable
internal fun GhostButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = 0.04f))
            .border(1.dp, Color.White.copy(alpha = 0.18f), RoundedCornerShape(14.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color(0xFFEAF7FF), fontSize = 14.sp)
    }
}

/** 发光面板：青紫微光底 + 青色描边，glowAlpha 越大越亮 */
@Composable
internal fun GlowPanel(modifier: Modifier = Modifier, glowAlpha: Float = 0.35f, content: @Composable () -> Unit) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White.copy(alpha = 0.03f))
            .background(
                Brush.linearGradient(
                    listOf(BeamCyan.copy(alpha = glowAlpha * 0.25f), BeamViolet.copy(alpha = glowAlpha * 0.2f))
                )
            )
            .border(1.dp, BeamCyan.copy(alpha = glowAlpha * 0.6f), RoundedCornerShape(18.dp)),
    ) {
        content()
    }
}

/** 对方设备：名称 / 型号 / IP */
@Composable
internal fun GlowPanelContent(peer: PeerInfo) {
    Column(Modifier.padding(14.dp)) {
        Text(peer.name, color = Color(0xFFEAF7FF), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(peer.model, color = Color(0xFF9FB6C6), fontSize = 11.5.sp)
        Spacer(Modifier.height(2.dp))
        Text(peer.ip, color = BeamCyan, fontSize = 11.sp)
    }
}

/** 旋转的彩色光环；active = false 时静止并变淡 */
@Composable
internal fun RotatingGlow(modifier: Modifier, active: Boolean) {
    // Only an active glow runs the endless animation.
    val angle = if (active) {
        rememberInfiniteTransition(label = "glow").animateFloat(
            0f, 360f, infiniteRepeatable(tween(6000, easing = LinearEasing)), label = "angle",
        )
    } else null
    // The angle is read only while drawing, so each frame redraws without recomposing.
    Canvas(modifier) {
        rotate(angle?.value ?: 0f) {
            drawCircle(
                Brush.sweepGradient(listOf(BeamCyan, BeamViolet, BeamAmber, BeamCyan)),
                alpha = if (active) 0.75f else 0.25f,
            )
        }
    }
}

/** 小统计：数字在上，标签在下 */
@Composable
internal fun RowScope.MiniStat(value: String, label: String) {
    Column {
        Text(value, color = Color(0xFFEAF7FF), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Color(0xFF9FB6C6), fontSize = 10.sp)
    }
}

/** 单行输入框；password = true 时显示为圆点 */
@Composable
internal fun AuthField(value: String, placeholder: String, password: Boolean, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = Color(0xFF5A7085), fontSize = 13.sp) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else KeyboardType.Text),
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = BeamCyan,
            unfocusedBorderColor = Color.White.copy(alpha = 0.15f),
            focusedContainerColor = Color.White.copy(alpha = 0.04f),
            unfocusedContainerColor = Color.White.copy(alpha = 0.04f),
            cursorColor = BeamCyan,
        ),
    )
}

/** 扫描线：一条青色亮线在取景区内上下往返 */
@Composable
internal fun ScanLine(modifier: Modifier) {
    val f = rememberInfiniteTransition(label = "scan").animateFloat(
        0.1f, 0.9f, infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Reverse), label = "y",
    )
    Canvas(modifier) {
        val y = size.height * f.value
        drawLine(
            Brush.horizontalGradient(listOf(Color.Transparent, BeamCyan, Color.Transparent)),
            Offset(size.width * 0.12f, y), Offset(size.width * 0.88f, y),
            strokeWidth = 2.dp.toPx(),
        )
    }
}

/** 取景框的四个角 */
@Composable
internal fun CornerBrackets(modifier: Modifier) {
    Canvas(modifier) {
        // A centred square of two thirds of the shorter side; each corner is two 24dp strokes.
        val side = minOf(size.width, size.height) * 0.66f
        val l = (size.width - side) / 2
        val t = (size.height - side) / 2
        val r = l + side
        val b = t + side
        val len = 24.dp.toPx()
        val w = 3.dp.toPx()
        listOf(Offset(l, t) to Offset(1f, 1f), Offset(r, t) to Offset(-1f, 1f),
            Offset(l, b) to Offset(1f, -1f), Offset(r, b) to Offset(-1f, -1f)).forEach { (p, d) ->
            drawLine(BeamCyan, p, Offset(p.x + d.x * len, p.y), w, StrokeCap.Round)
            drawLine(BeamCyan, p, Offset(p.x, p.y + d.y * len), w, StrokeCap.Round)
        }
    }
}

/** 临时提示条：text 非空时显示为一颗胶囊 */
@Composable
internal fun BannerHost(text: String?, modifier: Modifier) {
    if (text == null) return
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0xCC0B141C))
            .border(1.dp, BeamCyan.copy(alpha = 0.35f), RoundedCornerShape(50))
            .padding(horizontal = 16.dp, vertical = 9.dp),
    ) {
        Text(text, color = Color(0xFFEAF7FF), fontSize = 12.5.sp)
    }
}

/** 底部标签栏：首页 / 社区 / 我的，当前页高亮 */
@Composable
internal fun BeamTabBar(screen: Screen, onTab: (Screen) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xCC0B141C))
            .padding(vertical = 6.dp),
    ) {
        listOf(Screen.HOME to "首页", Screen.COMMUNITY to "社区", Screen.MINE to "我的").forEach { (s, label) ->
            val on = s == screen
            Column(
                modifier = Modifier
                    .weight(1f)
                    .selectable(selected = on, role = Role.Tab, onClick = { onTab(s) })
                    .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    label,
                    color = if (on) BeamCyan else Color(0xFF9FB6C6),
                    fontSize = 13.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                )
                Spacer(Modifier.height(4.dp))
                Box(
                    Modifier
                        .size(width = 18.dp, height = 3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(if (on) BeamCyan else Color.Transparent)
                )
            }
        }
    }
}

/** 非标签页的标题行；onBack 非空时左侧显示"‹ 返回" */
@Composable
internal fun ScreenHeader(title: String, onBack: (() -> Unit)?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            Text(
                "‹ 返回",
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onBack)
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                color = BeamCyan,
                fontSize = 13.sp,
            )
            Spacer(Modifier.width(10.dp))
        }
        Text(title, color = Color(0xFFEAF7FF), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 服务器时间可能是秒也可能是毫秒：统一成毫秒 */
internal fun epochMillis(t: Long): Long = if (t < 1_000_000_000_000L) t * 1000 else t

/** 相对时间：刚刚 / n 分钟前 / n 小时前 / n 天前，一周以上显示日期 */
internal fun relTime(time: Long): String {
    val d = System.currentTimeMillis() - time
    return when {
        d < 60_000L -> "刚刚"
        d < 3_600_000L -> "${d / 60_000L} 分钟前"
        d < 86_400_000L -> "${d / 3_600_000L} 小时前"
        d < 7 * 86_400_000L -> "${d / 86_400_000L} 天前"
        else -> SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(time))
    }
}
