/*
 * Submits a nickname change on the IO dispatcher. On success it saves the updated account,
 * publishes it with a message, and reloads my posts. Any exception ends up as a failure message in
 * the UI state.
 */
package com.alvelix.transfer

import com.alvelix.transfer.core.Account
import com.alvelix.transfer.core.AccountStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * 改昵称：在 IO 上提交新昵称；成功后用返回的 user.name 更新本地账号并刷新我的帖子，失败时提示原因。
 */
internal suspend fun renameAccountWork(
    model: BeamViewModel,
    acc: Account,
    nickname: String,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            RenameAccountRequest(acc, nickname)()
        }
    }.onSuccess { resp ->
        // 优先取返回的 user.name，为空则用输入的昵称
        val u = resp.optJSONObject("user")
        // optString returns an empty string for a missing name, and takeIf turns that into null,
        // so the typed nickname is used instead.
        val nick = u?.optString("name")?.takeIf { it.isNotEmpty() }
            ?: nickname
        val newAcc = acc.copy(name = nick)
        AccountStore.save(model.ctx, newAcc)
        model._ui.update { it.copy(account = newAcc, message = "昵称已更新") }
        // This runs only after the account in the UI state carries the new name.
        model.loadMyPosts()
    }.onFailure { e ->
        model._ui.update { it.copy(message = "改名失败：${e.message}") }
    }
}
