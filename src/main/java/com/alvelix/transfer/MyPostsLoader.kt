/*
 * Loads the account's own posts through Api.mine with its token and parses them with the view
 * model's parseItems.
 */
package com.alvelix.transfer

import com.alvelix.transfer.core.Account
import com.alvelix.transfer.core.Api
import com.alvelix.transfer.core.CommunityItem

/**
 * 用账号 token 拉取自己的发布，解析 items；缺少 items 时返回空列表。
 */
internal class MyPostsLoader(private val acc: Account, private val model: BeamViewModel) {
    /**
     * A response without an items array yields an empty list instead of an error.
     */
    fun run(): List<CommunityItem> =
        Api.mine(acc.token).optJSONArray("items")?.let(model::parseItems) ?: emptyList()
}
