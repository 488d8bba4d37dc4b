/*
 * Fetches the PC listing for a code as raw JSON.
 */
package com.alvelix.transfer

import com.alvelix.transfer.core.Api
import org.json.JSONObject

internal fun fetchPcList(code: String): JSONObject {
    return Api.pcList(code)
}
