package com.alvelix.transfer

import kotlin.comparisons.compareValues

/**
 * 按 LocalFile.time 降序排列。
 */
class TimeDescending : Comparator<LocalFile> {
    /**
     * b before a gives newest first.
     */
    override fun compare(a: LocalFile, b: LocalFile): Int =
        compareValues(b.time, a.time)
}
