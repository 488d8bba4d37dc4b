/*
 * Orders installed apps by their label alone and hands the string ordering to the supplied
 * comparator.
 */
package com.alvelix.transfer

import java.util.Comparator

// 按 label 用给定的比较器对已安装应用排序
class LoadAppsComparator(private val comparator: Comparator<in String>) : Comparator<InstalledApp> {
    override fun compare(a: InstalledApp, b: InstalledApp): Int = comparator.compare(a.label, b.label)
}
