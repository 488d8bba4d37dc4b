/*
 * Builds the body of a QR pairing-scan dialog as a callable composable: a title, a 300dp clipped
 * preview area and a cancel button. Three caller-owned MutableState holders drive it. The granted
 * holder chooses between the camera stack and a permission notice, and torch is read by the
 * preview and flipped by the toggle row. The handled holder latches after the first decoded value.
 * Nothing here sets handled back to false, so a fresh scan needs the caller to reset it.
 */
package com.alvelix.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 扫码 Dialog 内容：相机预览、取景框 + 扫描线、手电筒开关。
 * 一次匹配通过 onResult 回传；未授权时显示提示。
 */
internal class ScanDialogContent(
    private val onDismiss: () -> Unit,
    private val onResult: (String) -> Unit,
    private val granted: MutableState<Boolean>,
    private val torch: MutableState<Boolean>,
    private val handled: MutableState<Boolean>,
) {
    /**
     * Because this is an operator invoke, an instance is called like a function, e.g. content().
     * Reading the states' values here makes the UI recompose whenever they change.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("扫描配对二维码", color = Color(0xFFF2F9FF), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text("对准发送方屏幕上的二维码", color = Color(0xFF9FB6C6), fontSize = 11.sp)
            Spacer(Modifier.height(16.dp))
            Box(
                modifier = Modifier.fillMaxWidth().height(300.dp).clip(RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Without permission only the notice is drawn, so the preview, overlay and torch
                // toggle do not exist until granted becomes true.
                if (!granted.value) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(PanelColor),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("需要相机权限才能扫码", color = Color(0xFF9FB6C6), fontSize = 12.sp)
                    }
                } else {
                    // 相机预览；只回传第一次识别结果
                    CameraPreview(torch.value) { raw ->
                        if (!handled.value) {
                            // The latch is set before onResult runs, so any later raw value from
                            // the preview sees true and is dropped. onResult therefore fires at
                            // most once per reset.
                            handled.value = true
                            onResult(raw)
                        }
                    }
                    // 取景框 + 扫描线
                    ScanLine(modifier = Modifier.fillMaxSize())
                    // Children of the Box stack in declaration order, so this sits above the
                    // preview and scan line, and the torch Row declared after it is topmost.
                    CornerBrackets(modifier = Modifier.fillMaxSize())
                    // 手电筒开关
                    Row(
                        modifier = Modifier
                            .align(Alignment.BottomCenter).padding(bottom = 12.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xCC0B141C))
                            .clickable { torch.value = !torch.value }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The indicator dot and the label below both follow torch.value, so one
                        // tap updates them together with the preview's torch argument.
                        Box(
                            modifier = Modifier.size(8.dp).clip(CircleShape)
                                .background(if (torch.value) BeamAmber else Color(0xFF5A7085)),
                        )
                        Spacer(Modifier.width(7.dp))
                        Text(
                            if (torch.value) "手电筒 开" else "手电筒 关",
                            color = if (torch.value) BeamAmber else Color(0xFF9FB6C6), fontSize = 11.sp,
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // Cancel only calls onDismiss and leaves torch and handled unchanged.
            GhostButton("取消", modifier = Modifier.fillMaxWidth(), onClick = { onDismiss() })
        }
    }
}
