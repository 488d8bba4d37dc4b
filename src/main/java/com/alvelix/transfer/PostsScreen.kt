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

// 我的发布：状态、审核备注，下架 / 重新上架 / 删除。
@Composable
fun PostsScreen(ui: UiState, vm: BeamViewModel) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 14.dp)
    ) {
        ScreenHeader("我的发布") { vm.goBack() }
        Spacer(Modifier.height(12.dp))
        when {
            !ui.account.signedIn -> PostsHint("登录后可以管理自己的发布")
            ui.myPosts.isEmpty() -> PostsHint("还没有发布")
            else -> GlowPanel(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
                    ui.myPosts.forEach { post ->
                        val item = post.item
                        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    item.name,
                                    modifier = Modifier.weight(1f),
                                    fontSize = 13.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                Text(
                                    when (item.status) {
                                        "approved" -> "已上架"
                                        "pending" -> "审核中"
                                        "unlisted" -> "已下架"
                                        else -> item.status
                                    },
                                    color = if (item.status == "approved") BeamCyan else BeamAmber,
                                    fontSize = 11.sp
                                )
                            }
                            Text(humanSize(item.size), color = Color(0xFF9FB6C6), fontSize = 10.5.sp)
                            if (item.note.isNotBlank()) {
                                Text(item.note, color = Color(0xFFA8BECC), fontSize = 11.sp)
                            }
                            Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                if (item.status == "approved") PostAction("下架", BeamAmber) { vm.managePost(post, "unlist") }
                                if (item.status == "unlisted") PostAction("重新上架", BeamCyan) { vm.managePost(post, "relist") }
                                PostAction("删除", Color(0xFFA8BECC)) { vm.managePost(post, "delete") }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PostsHint(text: String) {
    Text(text, modifier = Modifier.padding(top = 20.dp).fillMaxWidth(), color = Color(0xFF9FB6C6), fontSize = 12.sp)
}

@Composable
private fun PostAction(text: String, color: Color, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 2.dp),
        color = color,
        fontSize = 11.sp
    )
}
