package com.alvelix.transfer

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 教程的一个栏目：标题/描述 + 操作步骤 + 跳转按钮 */
internal class HelpTopic(
    val title: String, val desc: String, val sub: String, val accent: Color,
    val icon: @Composable () -> Unit,
    val steps: List<Pair<String, String>>,        // (动作短标签, 详细说明)
    val jumpLabel: String,
    val jump: (BeamViewModel) -> Unit,
)
