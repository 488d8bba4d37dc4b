/*
 * Wraps a single call to Api.categories and returns its JSON result unchanged.
 */
package com.alvelix.transfer

import com.alvelix.transfer.core.Api
import org.json.JSONObject

/**
 * 社区分类请求，直接返回 Api.categories() 的结果。
 */
internal class CommunityCategoriesRequest {
    fun run(): JSONObject = Api.categories()
}
