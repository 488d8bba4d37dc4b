/*
 * Fetches the current user with the account token, then saves the merged account and pushes it,
 * with the user's counters, into UI state.
 */
package com.alvelix.transfer

import com.alvelix.transfer.core.Account
import com.alvelix.transfer.core.AccountStore
import com.alvelix.transfer.core.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

internal class RefreshAccountWork(
    private val acc: Account,
    private val viewModel: BeamViewModel,
) {
    suspend operator fun invoke() {
        val r = runCatching { withContext(Dispatchers.IO) { Api.me(acc.token) } }.getOrNull()
            ?: return  // 请求失败则保留旧数据
        // A response without a user object also leaves the stored account and UI unchanged.
        val u = r.optJSONObject("user") ?: return
        // Absent fields keep the stored values, and an empty name keeps the old name.
        val updated = acc.copy(
            id = u.optLong("id", acc.id),
            name = u.optString("name").ifEmpty { acc.name },
            since = u.optLong("created_at", acc.since),
        )
        AccountStore.save(viewModel.ctx, updated)
        viewModel._ui.update {
            it.copy(
                account = updated,
                stats = AccountStats(
                    u.optInt("posts"), u.optInt("approved"),
                    u.optLong("downloads"), u.optLong("bytes"),
                ),
            )
        }
    }
}
