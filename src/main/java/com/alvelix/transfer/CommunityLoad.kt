package com.alvelix.transfer

import com.alvelix.transfer.core.Api
import com.alvelix.transfer.core.CommunityItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

// 社区分页加载：成功时替换或追加列表并更新页码，失败时写入错误信息
private suspend fun BeamViewModel.loadCommunityPage(
    q: String = _ui.value.communityQuery,
    s: UiState = _ui.value,
    page: Int = 1,
    append: Boolean = false,
) {
    // A blank token is sent as null, so the list request goes out without a token instead of with
    // an empty one.
    runCatching { withContext(Dispatchers.IO) { Api.list(q, "", s.token.takeIf{it.isNotBlank()}, s.communityCat, s.communitySort, page) } }
        .onSuccess { j ->
            val arr = j.optJSONArray("items") ?: return
            // Entries that are not JSON objects are skipped, and absent fields fall back to the
            // opt defaults of 0 or empty string.
            val list = (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let {
                    CommunityItem(
                        it.optLong("id"), it.optString("name"), it.optLong("size"), it.optString("kind"),
                        it.optString("category"), it.optString("desc"), it.optString("owner"),
                        it.optLong("downloads"), it.optLong("created_at"), it.optInt("rank"),
                    )
                }
            }
            // The update runs on the current state, so appending joins onto the latest list. The
            // page falls back to the requested page, and pages falls back to 1.
            _ui.update {
                it.copy(
                    community = if (append) it.community + list else list,
                    page = j.optInt("page", page),
                    pages = j.optInt("pages", 1),
                    loading = false,
                )
            }
        }
        .onFailure { e -> _ui.update { it.copy(loading = false, error = "加载失败：${e.message}") } }
}
