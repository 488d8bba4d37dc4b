/*
 * Holds a token and passes it to Api.logout, returning the JSON response.
 */
package com.alvelix.transfer

import com.alvelix.transfer.core.Api
import org.json.JSONObject

/**
 * 登出请求，用给定 token 调用 Api.logout。
 */
internal class LogoutRequest(private val token: String) {
    fun run(): JSONObject = Api.logout(token)
}
