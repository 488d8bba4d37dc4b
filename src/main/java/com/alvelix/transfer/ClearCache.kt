/*
 * Deletes every entry inside both cache directories but keeps the directories themselves in place.
 */
package com.alvelix.transfer

/** 清空内部缓存目录和外部缓存目录里的内容（单个文件删除失败不影响其余）。 */
internal suspend fun BeamViewModel.clearCache() {
    ctx.cacheDir.listFiles()?.forEach { runCatching { it.deleteRecursively() } }
    ctx.externalCacheDir?.listFiles()?.forEach { runCatching { it.deleteRecursively() } }
}
