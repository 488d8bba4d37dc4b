package com.alvelix.transfer

import com.alvelix.transfer.core.Api
import com.alvelix.transfer.core.CommunityItem

/** 社区条目 → 下载地址（按 id 查询）。 */
internal suspend fun communityItemUrl(item: CommunityItem): String =
    Api.itemUrl(item.id)
