package com.alvelix.transfer

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.alvelix.transfer.core.DownloadedFile
import com.alvelix.transfer.core.Downloads
import java.io.File

/**
 * 接收系统的"下载完成"广播。
 *
 * 流程：
 *  1. 根据广播里的 id 找到登记过的文件名，查 DownloadManager 状态；
 *  2. 成功 → 写入「下载记录」（Downloads.add）；失败 → alert 通知；
 *  3. 如果是 APK 文件，完成后直接触发安装。
 */
class DownloadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L); if (id < 0) return
        // 取回之前登记的文件名；没记录就不管
        val sp = context.getSharedPreferences("beam_dl", Context.MODE_PRIVATE)
        val name = sp.getString("dl_$id", null) ?: return
        sp.edit().remove("dl_$id").apply()

        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val cursor = dm.query(DownloadManager.Query().setFilterById(id))
        if (!cursor.moveToFirst()) { cursor.close(); return }
        val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
        // 只有 STATUS_SUCCESSFUL 才算成功；其他情况按失败处理
        val ok = status == DownloadManager.STATUS_SUCCESSFUL
        val sizeBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)).coerceAtLeast(0L)
        val localUriStr = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
        cursor.close()
        if (!ok) {
            BeamService.alert(context, "下载没完成", "$name 下载失败，到社区页重新下载")
            return
        }
        // 落地路径 + uri，写进「下载记录」
        val uri = runCatching { dm.getUriForDownloadedFile(id) }.getOrNull()
        val localPathStr = localUriStr?.let { runCatching { Uri.parse(it).path }.getOrNull() ?: "" } ?: ""
        // 系统没给出大小时，改用落地文件的长度
        val realSize = if (sizeBytes > 0L) sizeBytes else runCatching { if (localPathStr.isNotEmpty()) File(localPathStr).length() else 0L }.getOrDefault(0L)
        Downloads.add(context, DownloadedFile(
            id, name, realSize, System.currentTimeMillis(), uri?.toString() ?: localUriStr ?: "", localPathStr))
        // APK 文件：完成后立刻弹系统安装器
        if (name.endsWith(".apk", ignoreCase = true) && uri != null) BeamService.install(context, uri, name)
    }
}
