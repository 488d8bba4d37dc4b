package com.alvelix.transfer

import com.alvelix.transfer.core.Api
import org.json.JSONObject

/** 拉社区条目列表（带搜索/分类/排序/分页）。 */
internal suspend fun BeamViewModel.communityItems(q: String, s: UiState, page: Int): JSONObject =
    Api.items(q, s.communityCategory, s.communitySort, page, 20)
