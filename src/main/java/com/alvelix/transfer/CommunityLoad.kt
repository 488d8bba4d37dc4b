/*
 * Fetches one page of community items on the IO dispatcher and merges the parsed result into the
 * view model's UI state, or records an error message.
 */
package com.alvelix.transfer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

// 社区分页加载：成功时替换或追加列表并更新页码，失败时写入错误信息
internal suspend fun BeamViewModel.loadCommunityPage(
    q: String = _ui.value.communityQuery,
    s: UiState = _ui.value,
    page: Int = 1,
    append: Boolean = false,
) {
    // The request runs off the main thread, and runCatching turns any exception into the onFailure
    // branch instead of letting it propagate.
    runCatching { withContext(Dispatchers.IO) { communityItems(q, s, page) } }
        .onSuccess { j ->
            val arr = j.optJSONArray("items") ?: return
            val list = parseItems(arr)
            // With append set, page 2 results go after the existing list; otherwise they replace
            // it. If the response omits page or pages, they fall back to the requested page and to
            // 1.
            _ui.update {
                it.copy(
                    community = if (append) it.community + list else list,
                    communityPage = j.optInt("page", page),
                    communityPages = j.optInt("pages", 1),
                    communityLoading = false,
                )
            }
        }
        .onFailure { e -> _ui.update { it.copy(communityLoading = false, error = "加载失败：${e.message}") } }
}
