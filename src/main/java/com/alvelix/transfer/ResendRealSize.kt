/*
 * Recomputes a Uri's byte size before resending. The provider's SIZE column, or 0 when it is
 * unavailable, is passed to accurateSize, and any exception there gives -1.
 */
package com.alvelix.transfer

import android.net.Uri
import android.provider.OpenableColumns

/**
 * 重传前重算大小：先查 _SIZE 作为声明大小，再交给 accurateSize 按实际可读字节计算；失败返回 -1L。
 */
fun BeamViewModel.resendRealSize(uri: Uri): Long {
    var declared = 0L
    // Query errors are swallowed, which leaves declared at 0.
    runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null).use { c ->
            if (c != null && c.moveToFirst() && !c.isNull(0)) declared = c.getLong(0)
        }
    }
    return runCatching { accurateSize(uri, declared) }.getOrDefault(-1L)
}
