/*
 * Queries DownloadManager for a single download id and returns its status, the bytes downloaded so
 * far and the total size. It returns null when no row matches, and the cursor is closed on both
 * paths.
 */
package com.alvelix.transfer

import android.app.DownloadManager

internal class BeamViewModelPollDownloadSt(
    private val dm: DownloadManager,
    private val id: Long,
) {
    suspend operator fun invoke(): Triple<Int, Long, Long>? {
        val q = dm.query(DownloadManager.Query().setFilterById(id))
        if (!q.moveToFirst()) { q.close(); return null }
        return Triple(
            q.getInt(q.getColumnIndex(DownloadManager.COLUMN_STATUS)),
            q.getLong(q.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
            q.getLong(q.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
        ).also { q.close() }
    }
}
