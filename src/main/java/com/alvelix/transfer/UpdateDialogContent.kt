/*
 * Renders one of two dialog states from the nullable progress value. A null progress shows the
 * installed and offered versions, the download size, optional notes and three actions. Each action
 * only calls a method on activity.vm. A non-null progress shows a bar, a status line and byte
 * counts. Nothing here holds state, so the view changes only when the caller recomposes it with a
 * new progress or info.
 */
package com.alvelix.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Body of the update dialog: offer while no download runs, progress while it does.
@Composable
internal fun ColumnScope.UpdateDialogContent(progress: UpdateProgress?, info: UpdateInfo, activity: MainActivity) {
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start
    ) { ->
      Box(modifier = Modifier.size(38.dp).clip(shape = RoundedCornerShape(12.dp)).background(brush = Brush.linearGradient(colors = listOf(BeamCyan.copy(alpha = 0.3f), BeamViolet.copy(alpha = 0.3f)))).border(width = 1.dp, color = BeamCyan.copy(alpha = 0.4f), shape = RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center, content = { ->
        Text(text = "↑", color = Color(0xFFEAF7FF), fontSize = 18.sp, fontWeight = FontWeight.Bold)
      })
      androidx.compose.foundation.layout.Spacer(modifier = Modifier.size(10.dp))
      // The heading prefix is picked by whether progress is null, and info.version is appended in
      // both cases.
      Text(text = (if (progress == null) "\u53D1\u73B0\u65B0\u7248\u672C v" else "\u6B63\u5728\u4E0B\u8F7D v") + info.version, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(12.dp))
    if (progress == null) {
      // Puts the installed BuildConfig.VERSION_NAME beside info.size as formatted by humanSize.
      Text(text = "\u5F53\u524D v" + BuildConfig.VERSION_NAME + "\uFF0C\u65B0\u7248\u672C " + humanSize(info.size) + "\u3002\u4E0B\u8F7D\u5B8C\u4F1A\u81EA\u52A8\u5F39\u51FA\u5B89\u88C5\uFF0C\u76F4\u63A5\u8986\u76D6\u65E7\u7248\u672C\u3002", color = Color(0xFFDCEAF3), fontSize = 12.5.sp, lineHeight = 19.sp)
      // Notes that are empty or only whitespace skip the whole notes block, spacers included.
      if (!info.notes.isBlank()) {
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(10.dp))
        Text(text = "\u672C\u6B21\u66F4\u65B0", color = BeamCyan, fontSize = 11.sp)
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(4.dp))
        Text(text = "\u00B7 " + info.notes.replace("\uFF1B", "\n\u00B7 "), color = Color(0xFFA8BECC), fontSize = 11.5.sp, lineHeight = 18.sp)
      }
      androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(18.dp))
      // The weights 1 and 1.3 split the width left after the 10dp gap. The install button gets
      // 1.3/2.3, about 57 percent.
      Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
      ) { ->
        GhostButton(
          text = "\u4EE5\u540E\u518D\u8BF4",
          modifier = Modifier.weight(weight = 1f),
          onClick = { activity.vm.laterUpdate() }
        )
        GradientButton(
          text = "\u7ACB\u5373\u66F4\u65B0",
          modifier = Modifier.weight(weight = 1.3f),
          onClick = fun () {
            // installUpdate receives the same info whose version and size this dialog displays.
            activity.vm.installUpdate(info)
          }
        )
      }
      androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(12.dp))
      // This full-width clickable text is a third action beside the two buttons and calls
      // openApkInBrowser.
      Text(text = "\u88C5\u4E0D\u4E0A\uFF1F\u70B9\u8FD9\u91CC\u7528\u6D4F\u89C8\u5668\u4E0B\u8F7D", modifier = Modifier.fillMaxWidth().clickable(onClick = { activity.vm.openApkInBrowser() }), color = BeamCyan, fontSize = 11.5.sp, textAlign = TextAlign.Center)
    } else {
      // A total of zero or less yields 0 instead of dividing by it. coerceIn keeps a done that
      // overshoots total from passing 1. For example, done 3 and total 12 give 0.25.
      val frac = if (progress.total > 0L) (progress.done.toFloat() / progress.total).coerceIn(0f, 1f) else 0f
      LinearProgressIndicator(progress = { frac }, modifier = Modifier.fillMaxWidth().height(8.dp).clip(shape = RoundedCornerShape(4.dp)), color = BeamCyan, trackColor = Color.White.copy(alpha = 0.12f))
      androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(10.dp))
      // The status text takes weight 1, so the percentage and sizes stay pinned at the row's end.
      Row(verticalAlignment = Alignment.CenterVertically) { ->
        Text(text = if (frac.toFloat() >= 1.0f) "\u4E0B\u8F7D\u5B8C\u6210\uFF0C\u6B63\u5728\u6253\u5F00\u5B89\u88C5\u2026" else "\u6B63\u5728\u4E0B\u8F7D\uFF0C\u5B8C\u6210\u540E\u81EA\u52A8\u5B89\u88C5", modifier = Modifier.weight(weight = 1f), color = Color(0xFFCFE2EE), fontSize = 11.5.sp)
        // toInt truncates, so 0.999 shows 99% and 100% appears only once frac reaches 1. That
        // matches the frac >= 1 switch of the status text. For example, 1234 of 4096 shows 30%.
        Text(text = "" + (100.0f * frac.toFloat()).toInt() + "%  " + humanSize(progress.done) + " / " + humanSize(progress.total), color = BeamCyan, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
      }
    }
}
