/*
 * Sends the given action for one post, identified by its item id, to Api.ownerAction along with
 * the token.
 */
package com.alvelix.transfer

import com.alvelix.transfer.core.Api
import org.json.JSONObject

/**
 * 对自己的发布执行管理操作，调用 Api.ownerAction。
 */
internal class ManagePostRequest(private val post: MyPost, private val token: String, private val action: String) {
    fun run(): JSONObject = Api.ownerAction(post.item.id, token, action)
}
