package com.alvelix.transfer

import java.io.File
import kotlin.comparisons.compareValues

/**
 * 按文件最后修改时间降序排列。
 */
class FileModifiedDescending<T> : Comparator<T> {
    /**
     * Newest first; missing files report 0 and sort last.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as File).lastModified(), (a as File).lastModified())
}
