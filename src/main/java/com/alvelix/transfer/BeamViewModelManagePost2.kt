/*
 * Sends one management request for the post on the IO dispatcher. On success it shows a notice,
 * reloads the user's posts and reloads page 1 of the community list with the current query. On
 * failure the notice shows the error message.
 */
package com.alvelix.transfer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class BeamViewModelManagePost2(
    private val action: String,
    private val post: MyPost,
    private val token: String,
    private val model: BeamViewModel,
) {
    suspend operator fun invoke() {
        // Any action other than unlist or relist gets the delete notice.
        val msg = when (action) { "unlist" -> "已下架，前台不再显示"; "relist" -> "已重新提交，等管理员审核"; else -> "已删除" }
        runCatching { withContext(Dispatchers.IO) { ManagePostRequest(post, token, action).run() } }
            .onSuccess {
                model._ui.update { it.copy(notice = msg) }
                model.loadMyPosts()
                model.launchCommunityLoad(1, model._ui.value.communityQuery)
            }.onFailure { e -> model._ui.update { it.copy(notice = "操作失败：${e.message}") } }
    }
}
