/*
 * Runs the logout request on the IO dispatcher, and runCatching swallows any failure.
 */
package com.alvelix.transfer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 登出（只调用 Api，不碰 _ui，结果与异常都被忽略） */
internal suspend fun BeamViewModel.logout(token: String) {
    runCatching { withContext(Dispatchers.IO) { LogoutRequest(token).run() } }
}
