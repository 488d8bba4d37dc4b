package com.alvelix.transfer

import kotlin.comparisons.compareValues

/**
 * 按 LocalFile.time 降序排列。
 */
class TimeDescending<T> : Comparator<T> {
    /**
     * b before a gives newest first; non-LocalFile elements throw ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as LocalFile).time, (a as LocalFile).time)
}
