/*
 * Renders the body of the home screen's recent-received card. It shows a header row with a link to
 * the full records screen, then one tappable row for each TransferRecord in `recent`. Each row
 * shows the file name, its size, its relative time, an optional resend action and an open hint.
 * Every tap goes to BeamViewModel: openRecords, openFile(path, name) or resend(name, path).
 */
package com.alvelix.transfer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvelix.transfer.core.TransferRecord

/**
 * 首页"最近接收"卡 body 内容（记录列表 + "全部记录"入口）。
 */
@Composable
fun RecentRecordsContent(
    recent: List<TransferRecord>,
    vm: BeamViewModel,
) {
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The weight(1f) on the title takes the free width, so the link sits at the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "最近接收",
                modifier = Modifier.weight(1f),
                color = Color(0xFFA8BECC),
                fontSize = 11.sp
            )
            Text(
                text = "全部记录 ›",
                modifier = Modifier.clickable(onClick = vm::openRecords),
                color = BeamCyan,
                fontSize = 10.sp
            )
        }
        Spacer(Modifier.height(4.dp))
        // This is a plain forEach, not a lazy list, so every record is composed at once. An empty
        // list leaves only the header and spacer.
        recent.forEach { r ->
            val onOpen = remember(vm, r) { { vm.openFile(r.path, r.name) } }
            // Clipping before clickable keeps the ripple inside the rounded corners. Padding after
            // clickable puts that padding inside the touch area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onOpen)
                    .padding(vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The name takes the remaining width and ellipsizes on a single line, which keeps
                // the size, time and actions visible.
                Text(
                    text = r.name,
                    modifier = Modifier.weight(1f),
                    fontSize = 12.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.width(8.dp))
                Text(text = humanSize(r.size), color = Color(0xFF8CA3B4), fontSize = 10.5.sp)
                Spacer(Modifier.width(8.dp))
                Text(
                    text = relTime(r.time),
                    color = Color(0xFF8CA3B4),
                    fontSize = 10.sp
                )
                if (r.path.startsWith("content://")) {
                    Spacer(Modifier.width(10.dp))
                    // 再发：用该记录留下的 content:// 重新发一次。
                    val onResend = remember(vm, r) { { vm.resend(r.name, r.path) } }
                    // This inner clickable takes the tap itself, so tapping resend does not also
                    // fire the row's onOpen.
                    Text(
                        text = "再发",
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .clickable(onClick = onResend)
                            .padding(horizontal = 4.dp, vertical = 2.dp),
                        color = BeamAmber,
                        fontSize = 10.5.sp
                    )
                }
                Spacer(Modifier.width(10.dp))
                // This label has no click handler of its own. Tapping it falls through to the
                // row's onOpen.
                Text(text = "打开 ›", color = BeamCyan, fontSize = 10.5.sp)
            }
        }
    }
}
