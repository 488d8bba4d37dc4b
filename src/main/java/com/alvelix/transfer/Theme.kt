package com.alvelix.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Aurora palette: the accents are light, so text on them is dark and text beside them is light.
internal val BeamCyan = Color(0xFF4FE3F0)
internal val BeamViolet = Color(0xFF9B7BFF)
internal val BeamAmber = Color(0xFFFFC857)
internal val PanelColor = Color(0xFF132230)

/** 深色 Material3 主题 */
@Composable
internal fun BeamTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = BeamCyan,
            onPrimary = Color(0xFF06121A),
            secondary = BeamViolet,
            onSecondary = Color(0xFF0E0A1F),
            tertiary = BeamAmber,
            onTertiary = Color(0xFF1E1400),
            background = Color(0xFF08121A),
            onBackground = Color(0xFFE8F3FA),
            surface = PanelColor,
            onSurface = Color(0xFFE8F3FA),
            surfaceVariant = Color(0xFF1B2E3E),
            onSurfaceVariant = Color(0xFF9FB6C6),
            outline = Color(0xFF5A7085),
        ),
        content = content,
    )
}

/** 全屏极光背景：深色渐变 + 三团柔和的光晕，content 画在上面 */
@Composable
internal fun AuroraBackground(content: @Composable BoxScope.() -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0B1B28), Color(0xFF060D14))))
            .drawBehind {
                // Each glow fades to transparent at its radius, so the gradient shows between them.
                fun glow(c: Color, x: Float, y: Float, r: Float) = drawCircle(
                    Brush.radialGradient(listOf(c, Color.Transparent), Offset(x, y), r),
                    r, Offset(x, y),
                )
                glow(BeamCyan.copy(alpha = 0.16f), size.width * 0.1f, size.height * 0.08f, size.width * 0.8f)
                glow(BeamViolet.copy(alpha = 0.14f), size.width * 0.95f, size.height * 0.3f, size.width * 0.7f)
                glow(BeamAmber.copy(alpha = 0.06f), size.width * 0.3f, size.height * 0.95f, size.width * 0.6f)
            },
        content = content,
    )
}
