/*
 * Signs in or registers on an IO thread, turns the JSON reply into an Account and reports the
 * outcome through the model's UI state, clearing accountBusy on each of the three outcomes.
 */
package com.alvelix.transfer

import com.alvelix.transfer.core.Account
import com.alvelix.transfer.core.AccountStore
import com.alvelix.transfer.core.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun signIn(model: BeamViewModel, create: Boolean, n: String, pass: String) {
    val result = runCatching {
        withContext(Dispatchers.IO) {
            if (create) Api.register(n, pass) else Api.login(n, pass)
        }
    }

    result.onSuccess { d ->
        val u = d.optJSONObject("user")
        val acc = Account(
            id = u?.optLong("id") ?: 0L,
            name = u?.optString("name").orEmpty().ifEmpty { n },
            since = u?.optLong("created_at") ?: 0L,
            token = d.optString("token"),
        )
        // An account that does not report signedIn is neither stored nor put into state.
        if (!acc.signedIn) {
            model._ui.update {
                it.copy(
                    accountBusy = false,
                    error = "服务器没有返回登录凭证，请重试",
                )
            }
            return@onSuccess
        }

        AccountStore.save(model.ctx, acc)
        model._ui.update {
            it.copy(
                accountBusy = false,
                account = acc,
                error = if (create) "注册成功，已登录" else "登录成功",
            )
        }
        // These follow-up loads run only after the account is stored and in state.
        model.loadMyPosts()
        model.refreshAccount()
    }

    result.onFailure { e ->
        model._ui.update {
            it.copy(
                accountBusy = false,
                error = (if (create) "注册失败：" else "登录失败：") + e.message,
            )
        }
    }
}
