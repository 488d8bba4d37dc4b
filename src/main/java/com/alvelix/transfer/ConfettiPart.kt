package com.alvelix.transfer

import androidx.compose.ui.graphics.Color

/** 一粒彩纸：角度、速度、颜色、大小、转速 */
internal data class ConfettiPart(
    val angle: Float, val speed: Float, val color: Color, val size: Float, val spin: Float,
)
