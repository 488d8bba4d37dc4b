/*
 * Orders files so the most recently modified come first, by comparing b's lastModified against
 * a's.
 */
package com.alvelix.transfer

import java.io.File
import kotlin.comparisons.compareValues

/**
 * 按文件最后修改时间降序排列。
 */
class FileModifiedDescending : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValues(b.lastModified(), a.lastModified())
}
