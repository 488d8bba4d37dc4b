package com.alvelix.transfer

import com.alvelix.transfer.core.CommunityItem

/** 社区下载 → 丢进下载队列。返回下载 id。 */
internal suspend fun BeamViewModel.enqueueCommunityDownload(url: String, item: CommunityItem): Long =
    enqueueDownload(url, item.name)
